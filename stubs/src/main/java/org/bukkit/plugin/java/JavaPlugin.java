/*
 * Bukkit's JavaPlugin gets its server, description and data folder through its class loader; here
 * the loader must call init before anything reads them.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's JavaPlugin: the base of a plug-in, given its server, description and data
 * folder by the server that loads it. Its config is the data folder's config.yml, with the
 * config.yml bundled in the plug-in's jar as defaults.
 */
public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private FileConfiguration config;

	public void init(Server server, PluginDescriptionFile description, File dataFolder) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	@Override
	public PluginDescriptionFile getDescription() {
		return description;
	}

	@Override
	public File getDataFolder() {
		return dataFolder;
	}

	public FileConfiguration getConfig() {
		if (config == null)
			reloadConfig();
		return config;
	}

	public void reloadConfig() {
		Map<String, Object> defaults = Map.of();
		try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			if (bundled != null)
				defaults = new Yaml().load(bundled);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		config = new FileConfiguration(new File(dataFolder, "config.yml"), defaults);
	}

	public void saveConfig() {
		try {
			getConfig().save();
		} catch (IOException e) {
			// Bukkit logs this failure through the plug-in's own logger, not the shared
			// "Minecraft" logger.
			Logger.getLogger("Minecraft").severe("Could not save config.yml of " + description.getName() + ": " + e);
		}
	}
}
