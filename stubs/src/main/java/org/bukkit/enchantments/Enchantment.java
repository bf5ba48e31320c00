package org.bukkit.enchantments;

/**
 * Stand-in for Bukkit's Enchantment: known by its name, such as DAMAGE_ALL.
 */
public class Enchantment {
	private final String name;

	public Enchantment(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Enchantment enchantment && enchantment.name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
