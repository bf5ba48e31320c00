package org.bukkit.event;

/**
 * Stand-in for Bukkit's EventPriority.
 */
public enum EventPriority {
	/**
	 * Bukkit also has LOWEST, LOW, HIGH, HIGHEST and MONITOR.
	 */
	NORMAL
}
