package net.milkbowl.vault.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Stand-in for Vault's Permission: the nodes granted to each player name, kept in memory.
 */
public class Permission {
	private final Map<String, Set<String>> nodes = new HashMap<>();

	public void grant(String name, String node) {
		nodes.computeIfAbsent(name, key -> new HashSet<>()).add(node);
	}

	public boolean has(Player player, String node) {
		return nodes.getOrDefault(player.getName(), Set.of()).contains(node);
	}
}
