package org.bukkit.plugin;

import java.io.File;

/**
 * Stand-in for Bukkit's Plugin: a plug-in loaded by the server.
 */
public interface Plugin {
	PluginDescriptionFile getDescription();

	File getDataFolder();
}
