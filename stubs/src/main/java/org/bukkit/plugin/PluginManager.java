package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's PluginManager: the loaded plug-ins by name, which of them are enabled, and
 * their event handlers. A disabled plug-in gets no more events.
 */
public class PluginManager {
	private record Handler(Plugin plugin, Listener listener, Method method) {
	}

	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final Set<Plugin> enabled = new HashSet<>();
	private final List<Handler> handlers = new ArrayList<>();

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public JavaPlugin[] getPlugins() {
		return plugins.values().toArray(new JavaPlugin[0]);
	}

	public boolean isPluginEnabled(Plugin plugin) {
		return enabled.contains(plugin);
	}

	/**
	 * Marks the plug-in enabled before onEnable, so that one that disables itself there stays
	 * disabled.
	 */
	public void enablePlugin(JavaPlugin plugin) {
		plugins.put(plugin.getDescription().getName(), plugin);
		enabled.add(plugin);
		try {
			plugin.onEnable();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void disablePlugin(Plugin plugin) {
		if (enabled.remove(plugin))
			try {
				((JavaPlugin) plugin).onDisable();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Disables every plug-in, the last loaded first.
	 */
	public void disablePlugins() {
		List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
		for (int i = loaded.size() - 1; i >= 0; i--)
			disablePlugin(loaded.get(i));
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods count here, whereas Bukkit also registers the listener class's own
		// non-public handlers.
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
				handlers.add(new Handler(plugin, listener, method));
	}

	/**
	 * Hands the event to each enabled plug-in's handler of its type.
	 */
	public void callEvent(Object event) {
		// Handlers run in registration order here, whereas Bukkit orders them by EventPriority.
		for (Handler handler : handlers)
			if (enabled.contains(handler.plugin()) && handler.method().getParameterTypes()[0].isInstance(event))
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
	}
}
