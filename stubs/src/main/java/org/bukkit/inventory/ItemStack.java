/*
 * Unlike Bukkit's, this stack has no amount and does not override equals, so two stacks are equal
 * only when they are the same object.
 */
package org.bukkit.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

/**
 * Stand-in for Bukkit's ItemStack: a material, the damage it has taken (its durability) and its
 * enchantments with their levels.
 */
public class ItemStack {
	private final Material type;
	private short durability;
	private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

	public ItemStack(Material type) {
		this.type = type;
	}

	public ItemStack(ItemStack stack) {
		this(stack.type);
		durability = stack.durability;
		enchantments.putAll(stack.enchantments);
	}

	public Material getType() {
		return type;
	}

	public short getDurability() {
		return durability;
	}

	public void setDurability(short durability) {
		this.durability = durability;
	}

	public Map<Enchantment, Integer> getEnchantments() {
		return Collections.unmodifiableMap(enchantments);
	}

	public void addUnsafeEnchantment(Enchantment enchantment, int level) {
		enchantments.put(enchantment, level);
	}

	@Override
	public String toString() {
		return type + " damage " + durability + (enchantments.isEmpty() ? "" : " " + enchantments);
	}
}
