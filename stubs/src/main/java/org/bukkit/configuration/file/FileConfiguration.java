/*
 * Unlike Bukkit's abstract FileConfiguration, which is loaded through YamlConfiguration and is
 * saved to a file passed to save, this one reads its file in the constructor and save writes back
 * to that same file.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's FileConfiguration: a YAML file, read with snakeyaml, whose values are found
 * by dotted paths such as ITEM.DIAMOND_SWORD.COST and fall back to the defaults. A missing key gives
 * null, 0, 0.0 or false.
 */
public class FileConfiguration {
	private final File file;
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;
	private boolean copyDefaults;

	public FileConfiguration(File file, Map<String, Object> defaults) {
		this.file = file;
		this.defaults = defaults;
		Map<String, Object> loaded = null;
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				loaded = new Yaml().load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		values = loaded == null ? new LinkedHashMap<>() : loaded;
	}

	private Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	private static Object find(Object section, String path) {
		for (String key : path.split("\\."))
			section = section instanceof Map<?, ?> map ? map.get(key) : null;
		return section;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path) {
		return get(path) instanceof Number number ? number.intValue() : 0;
	}

	public double getDouble(String path) {
		return get(path) instanceof Number number ? number.doubleValue() : 0.0;
	}

	public boolean getBoolean(String path) {
		return get(path) instanceof Boolean value && value;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		Map<String, Object> section = values;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++)
			section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
		section.put(keys[keys.length - 1], value);
	}

	/**
	 * Bukkit returns a separate FileConfigurationOptions object here; this stub returns the
	 * configuration itself, so copyDefaults is set on it directly.
	 */
	public FileConfiguration options() {
		return this;
	}

	/**
	 * When set, saving writes the defaults that the file lacks too.
	 */
	public FileConfiguration copyDefaults(boolean copyDefaults) {
		this.copyDefaults = copyDefaults;
		return this;
	}

	public void save() throws IOException {
		if (copyDefaults)
			merge(defaults, values);
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.writeString(file.toPath(), new Yaml(options).dump(values));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> merge(Map<String, Object> from, Map<String, Object> into) {
		from.forEach((key, value) -> {
			Object own = into.get(key);
			if (value instanceof Map && (own == null || own instanceof Map))
				into.put(key, merge((Map<String, Object>) value, own == null ? new LinkedHashMap<>() : (Map<String, Object>) own));
			else
				into.putIfAbsent(key, value);
		});
		return into;
	}
}
