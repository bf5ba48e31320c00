package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Bukkit's PlayerInventory: the four armour slots, each null when empty, and the
 * items carried.
 */
public class PlayerInventory {
	private static final String[] SLOTS = { "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS" };
	private final ItemStack[] armor = new ItemStack[SLOTS.length];
	private final List<ItemStack> items = new ArrayList<>();

	public ItemStack getHelmet() {
		return armor[0];
	}

	public ItemStack getChestplate() {
		return armor[1];
	}

	public ItemStack getLeggings() {
		return armor[2];
	}

	public ItemStack getBoots() {
		return armor[3];
	}

	/**
	 * Puts armour into the slot that its material's name ends with.
	 */
	public void wear(ItemStack item) {
		for (int slot = 0; slot < SLOTS.length; slot++)
			if (item.getType().name().endsWith(SLOTS[slot])) {
				armor[slot] = item;
				return;
			}
		throw new IllegalArgumentException(item.getType() + " is not armour");
	}

	public void addItem(ItemStack... items) {
		// There is no stacking or size limit here, whereas Bukkit merges stacks and returns the
		// leftovers.
		this.items.addAll(List.of(items));
	}

	@Override
	public String toString() {
		return "helmet " + armor[0] + ", chestplate " + armor[1] + ", leggings " + armor[2] + ", boots " + armor[3]
				+ ", inventory " + items;
	}
}
