package org.bukkit;

/**
 * Stand-in for Bukkit's Material, under its old names: the tools and armour that the plug-in
 * prices, with Minecraft's maximum durability, and two materials that take no damage.
 */
public enum Material {
	/**
	 * Other Bukkit material names are missing, so valueOf throws.
	 */
	AIR(0), DIRT(0),
	WOOD_SWORD(59), STONE_SWORD(131), IRON_SWORD(250), GOLD_SWORD(32), DIAMOND_SWORD(1561),
	WOOD_PICKAXE(59), STONE_PICKAXE(131), IRON_PICKAXE(250), GOLD_PICKAXE(32), DIAMOND_PICKAXE(1561),
	LEATHER_HELMET(55), LEATHER_CHESTPLATE(80), LEATHER_LEGGINGS(75), LEATHER_BOOTS(65),
	IRON_HELMET(165), IRON_CHESTPLATE(240), IRON_LEGGINGS(225), IRON_BOOTS(195),
	GOLD_HELMET(77), GOLD_CHESTPLATE(112), GOLD_LEGGINGS(105), GOLD_BOOTS(91),
	DIAMOND_HELMET(363), DIAMOND_CHESTPLATE(528), DIAMOND_LEGGINGS(495), DIAMOND_BOOTS(429);

	private final short maxDurability;

	Material(int maxDurability) {
		this.maxDurability = (short) maxDurability;
	}

	public short getMaxDurability() {
		return maxDurability;
	}
}
