package org.mcstats;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for MCStats Metrics. There is no statistics server here: it reads the server-wide
 * opt-out from plugins/PluginMetrics/config.yml, written with opt-out: false when absent, and
 * sends nothing.
 */
public class Metrics {
	private final FileConfiguration config;

	public Metrics(Plugin plugin) throws IOException {
		config = new FileConfiguration(new File(plugin.getDataFolder().getParentFile(), "PluginMetrics/config.yml"),
				Map.of("opt-out", false));
		config.options().copyDefaults(true);
		config.save();
	}

	public boolean isOptOut() {
		return config.getBoolean("opt-out");
	}

	public boolean start() {
		return !isOptOut();
	}
}
