/*
 * Handles left-clicks on [RepairSign] signs and carries out the station action named on the sign's
 * third row. The actions are priced estimates, repairs paid from the player's balance, and salvage
 * that pays the player and removes the held item. Each action method checks a use permission, then
 * calls GetRepairCost or GetSalvagePrice. Those derive a price from the configured item cost,
 * enchantment costs scaled by a material modifier, and the item's damage. Money moves through the
 * plugin's economy service. When MODIFIERS.PAYTO.ENABLED is set, BankProfit credits a configured
 * account with a share of repair payments, and BankLoss draws that account's share of salvage
 * payouts.
 */
package com.galtetia;

import java.text.DecimalFormat;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerListener implements Listener {
	/**
	 * Static and shared by every instance; supplies the permission, economy and config access used
	 * by all actions.
	 */
	public static RepairSign plugin;

	public PlayerListener(RepairSign instance) {
		plugin = instance;
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerInteract(PlayerInteractEvent event) {
		// Skipping cancelled events means a click that another listener refused never charges or
		// pays anyone.
		if (event.isCancelled())
			return;

		Player player = event.getPlayer();
		if (player == null)
			return;

		// Action needs to be a block left-click.
		if (event.getAction() != Action.LEFT_CLICK_BLOCK)
			return;

		Block block = event.getClickedBlock();
		if (block == null)
			return;

		// Is target a sign?
		if (!(block.getState() instanceof Sign))
			return;

		// The rows use zero-based indexes, matching the positions BlockListener rewrote when the
		// sign was placed.
		Sign sign = (Sign) block.getState();
		String Line1 = sign.getLine(1);
		String Line2 = sign.getLine(2);

		if (Line1 == null || Line2 == null)
			return;

		// This is a sign for us if it contains the [RepairSign] marker.
		if (Line1.equalsIgnoreCase("[RepairSign]")) {
			// Which type of station is it?
			if (Line2.equalsIgnoreCase("estimate")) {
				SignEstimate(player);
			} else if (Line2.equalsIgnoreCase("estimate armor")) {
				SignEstimateArmor(player);
			} else if (Line2.equalsIgnoreCase("repair")) {
				SignRepair(player);
			} else if (Line2.equalsIgnoreCase("repair armor")) {
				SignRepairArmor(player);
			} else if (Line2.equalsIgnoreCase("salvage value")) {
				// "salvage value" only shows the payout, while plain "salvage" actually performs
				// it.
				SignSalvageCost(player);
			} else if (Line2.equalsIgnoreCase("salvage")) {
				SignSalvage(player);
			}
		}
	}

	private void SignEstimate(Player player) {
		// Check permission to use the repair estimate.
		if (plugin.permission.has(player, "repairsign.use.estimate")) {
			// Get the item in hand.

			String itemName = player.getItemInHand().getType().name();
			// The presence of a base-cost entry is the test for a priceable item; this action only
			// shows the breakdown and charges nothing.
			if (!plugin.getConfig().contains("ITEM." + itemName + ".COST"))
				player.sendMessage(ChatColor.GREEN + "Invalid item, hold item in hand.");
			else {
				// Get repair cost.
				GetRepairCost(player, player.getItemInHand(), true);
			}
		} else {
			player.sendMessage("You do not have permission to use a Repair Estimate Station.");
		}
	}

	private void SignRepair(Player player) {
		// Check permission to repair an item.
		if (plugin.permission.has(player, "repairsign.use.repair")) {
			// Get the item in the players hand.

			String itemName = player.getItemInHand().getType().name();
			if (!plugin.getConfig().contains("ITEM." + itemName  + ".COST"))
				player.sendMessage(ChatColor.GREEN + "Invalid item, hold item in hand.");
			else {
				// Get the cost of repair.
				int cost = GetRepairCost(player, player.getItemInHand(), false);

				// Can the player afford the repair cost?
				if (plugin.economy.has(player.getName(), cost)) {
					// Update the bank, if enabled.
					if (plugin.getConfig().getBoolean("MODIFIERS.PAYTO.ENABLED")) {
						// The bank share is computed from the full cost and credited on top. The
						// player is still charged the whole cost below.
						BankProfit(player, cost);
					}

					// Exchange money.
					plugin.economy.withdrawPlayer(player.getName(), cost);

					// A stored durability of 0 marks an undamaged item, so this restores the held
					// item fully.
					player.getItemInHand().setDurability((short) 0);
					player.sendMessage(ChatColor.GOLD
							+ "Item repaired at a cost of " + cost);
				} else {
					// Cant afford repair!
					player.sendMessage("You do not have enough money to repair this item.");
				}
			}
		} else {
			player.sendMessage("You do not have permission to use a Repair Station.");
		}
	}

	private void SignEstimateArmor(Player player) {
		// Check permission to use the repair estimate.
		if (plugin.permission.has(player, "repairsign.use.estimate")) {
			// Per-slot costs start at zero so an empty slot adds nothing to the total.
			int h = 0;
			int c = 0;
			int l = 0;
			int b = 0;
			int cost = 0;

			player.sendMessage(ChatColor.GREEN + "Repair Price Estimate:");

			// instanceof is false for null, so empty armor slots are skipped.
			if (player.getInventory().getHelmet() instanceof ItemStack) {
				// sendMsg is false, so only the one-line per-slot price is shown, not the full
				// breakdown.
				h = GetRepairCost(player, player.getInventory().getHelmet(), false);
				player.sendMessage(ChatColor.GRAY + "Helmet: " + ChatColor.GREEN + h);
			}
			if (player.getInventory().getChestplate() instanceof ItemStack) {
				c = GetRepairCost(player, player.getInventory().getChestplate(), false);
				player.sendMessage(ChatColor.GRAY + "Chestplate: " + ChatColor.GREEN + c);
			}
			if (player.getInventory().getLeggings() instanceof ItemStack) {
				l = GetRepairCost(player, player.getInventory().getLeggings(), false);
				player.sendMessage(ChatColor.GRAY + "Leggings: " + ChatColor.GREEN + l);
			}
			if (player.getInventory().getBoots() instanceof ItemStack) {
				b = GetRepairCost(player, player.getInventory().getBoots(), false);
				player.sendMessage(ChatColor.GRAY + "Boots: " + ChatColor.GREEN + b);
			}

			cost = h + c + l + b;
			player.sendMessage(ChatColor.GOLD + "TOTAL: " + cost);
		} else {
			player.sendMessage("You do not have permission to use a Repair Estimate Station.");
		}
	}

	private void SignRepairArmor(Player player) {
		// Check permission to use the repair station.
		if (plugin.permission.has(player, "repairsign.use.repair")) {
			int h = 0;
			int c = 0;
			int l = 0;
			int b = 0;
			int cost = 0;

			player.sendMessage(ChatColor.GREEN + "Repair Price:");

			if (player.getInventory().getHelmet() instanceof ItemStack) {
				h = GetRepairCost(player, player.getInventory().getHelmet(), false);
				player.sendMessage(ChatColor.GRAY + "Helmet: "
						+ ChatColor.GREEN + h);
			}
			if (player.getInventory().getChestplate() instanceof ItemStack) {
				c = GetRepairCost(player, player.getInventory()
						.getChestplate(), false);
				player.sendMessage(ChatColor.GRAY + "Chestplate: "
						+ ChatColor.GREEN + c);
			}
			if (player.getInventory().getLeggings() instanceof ItemStack) {
				l = GetRepairCost(player, player.getInventory().getLeggings(), false);
				player.sendMessage(ChatColor.GRAY + "Leggings: "
						+ ChatColor.GREEN + l);
			}
			if (player.getInventory().getBoots() instanceof ItemStack) {
				b = GetRepairCost(player, player.getInventory().getBoots(), false);
				player.sendMessage(ChatColor.GRAY + "Boots: " + ChatColor.GREEN
						+ b);
			}

			cost = h + c + l + b;

			// Affordability is checked against the summed price of all four slots; with nothing
			// worn the total is 0.
			if (plugin.economy.has(player.getName(), cost)) {
				// Update the bank, if enabled.
				if (plugin.getConfig().getBoolean("MODIFIERS.PAYTO.ENABLED")) {
					BankProfit(player, cost);
				}

				// A zero total covers undamaged pieces, empty slots and pieces whose type has no
				// configured cost, so nothing is reset or charged.
				if (cost != 0) {
					if (player.getInventory().getHelmet() instanceof ItemStack)
						player.getInventory().getHelmet().setDurability((short) 0);
					if (player.getInventory().getChestplate() instanceof ItemStack)
						player.getInventory().getChestplate().setDurability((short) 0);
					if (player.getInventory().getLeggings() instanceof ItemStack)
						player.getInventory().getLeggings().setDurability((short) 0);
					if (player.getInventory().getBoots() instanceof ItemStack)
						player.getInventory().getBoots().setDurability((short) 0);

					// Payment is taken only after the pieces are reset, using the total approved
					// by the has() check above.
					plugin.economy.withdrawPlayer(player.getName(), cost);
					player.sendMessage(ChatColor.GOLD
							+ "Armor repaired at a cost of " + cost);
				} else {
					player.sendMessage(ChatColor.GOLD
							+ "Armor at full health, nothing to repair.");
				}
			} else {
				player.sendMessage("You do not have enough money to repair your armor.");
			}
		} else {
			player.sendMessage("You do not have permission to use a Repair Station.");
		}
	}

	private void SignSalvageCost(Player player) {
		// Check permission to use the salvage estimate.
		if (plugin.permission.has(player, "repairsign.use.salvagevalue")) {
			// Get the item in hand.

			String itemName = player.getItemInHand().getType().name();
			// Only displays the payout breakdown; no money or items change hands.
			if (!plugin.getConfig().contains("ITEM." + itemName + ".COST"))
				player.sendMessage(ChatColor.GREEN + "Invalid item, hold item in hand.");
			else {
				// Get salvage value.
				GetSalvagePrice(player, player.getItemInHand(), true);
			}
		} else {
			player.sendMessage("You do not have permission to use a Salvage Estimate Station.");
		}
	}

	private void SignSalvage(Player player) {
		// Check permission to use the salvage station.
		if (plugin.permission.has(player, "repairsign.use.salvage")) {
			// Get the item in the players hand.

			String itemName = player.getItemInHand().getType().name();
			if (!plugin.getConfig().contains("ITEM." + itemName + ".COST"))
				player.sendMessage(ChatColor.GREEN + "Invalid item, hold item in hand.");
			else {
				// Get the price of the item;
				int cost = GetSalvagePrice(player, player.getItemInHand(), false);

				// Check if the bank can cover its share of the payout.
				Boolean bank = false;
				// Without the bank feature, the payout is not drawn from any account. With it,
				// BankLoss must first withdraw the bank's share, or the salvage is refused.
				if (plugin.getConfig().getBoolean("MODIFIERS.PAYTO.ENABLED"))
					bank = BankLoss(player, cost);
				else
					bank = true;

				if (bank) {
					// Add cost to the players balance.
					plugin.economy.depositPlayer(player.getName(), cost);

					// Remove item from players inventory (salvaged!).
					player.setItemInHand(null);
					UpdateInventory(player);

					player.sendMessage(ChatColor.GOLD
							+ "Item salvaged at "
							+ cost);
				} else {
					// Not enough money in the bank.
					player.sendMessage(plugin.getConfig().getString("MODIFIERS.PAYTO.ACCOUNT") + " account is broke, try again later.");
				}

			}
		} else {
			player.sendMessage("You do not have permission to use a Salvage Station.");
		}
	}

	private void UpdateInventory(Player player) {
		player.updateInventory();
	}

	/**
	 * Prices a repair as the item's configured base cost plus each enchantment's cost, multiplied
	 * by stored durability over maximum and rounded up. Example: base 100 and one level-2
	 * enchantment costing 40 with modifier 1.5 gives ceil(60)=60, so the subtotal is 160. A
	 * durability of 50 out of 250 gives a ratio of 0.2 and a cost of ceil(32)=32. With sendMsg
	 * true the breakdown is sent to the player; the value is returned either way.
	 */
	private int GetRepairCost(Player player, ItemStack item, boolean sendMsg) {
		short maxDurability = item.getType().getMaxDurability();
		short currentDurability = item.getDurability();
		// The stored value grows with damage, so 0 gives a free repair and a value equal to the
		// maximum pays the full subtotal.
		double repairRatio = (double) currentDurability / maxDurability;
		String itemName = item.getType().name();
		int baseCost =
				plugin.getConfig().getInt("ITEM." + itemName + ".COST");
		if (sendMsg) {
			player.sendMessage(ChatColor.GREEN + "Repair Price Estimate:");
			player.sendMessage(ChatColor.GRAY
					+ plugin.getConfig().getString("ITEM." + itemName + ".NAME") + ": "
					+ ChatColor.GREEN + baseCost);
		}

		// Check enchantment costs.
		int encTotalCost = 0;

		double enchantmentMaterialModifier = GetEnchantmentMaterialModifier(itemName);

		Map<Enchantment, Integer> ents = item.getEnchantments();
		for (Map.Entry<Enchantment, Integer> entry : ents.entrySet()) {
			// Check each enchantment on the item.
			String encKey = entry.getKey().getName();
			int encLevel = entry.getValue();
			int encCost = 0;
			// Levels 1 to 5 have their own config key; any other level falls back to DEFAULT_COST.
			if (encLevel > 0 && encLevel <= 5) {
				// Each enchantment is rounded up on its own, so the sum can be higher than
				// rounding the combined amount once.
				encCost = (int) Math.ceil(enchantmentMaterialModifier
						* plugin.getConfig().getInt(
								"ENCHANTMENT." + encKey + ".LEVEL_" + encLevel	+ "_COST"));
			} else {
				encCost = (int) Math.ceil(enchantmentMaterialModifier
						* plugin.getConfig().getInt(
								"ENCHANTMENT." + encKey + ".DEFAULT_COST"));
			}
			if (sendMsg) {
				String encDecodedName =
						plugin.getConfig().getString("ENCHANTMENT." + encKey + ".NAME");
				player.sendMessage((ChatColor.GRAY + " + " + encDecodedName) + " "
						+ encLevel + ": " + ChatColor.GREEN + encCost);
			}
			encTotalCost += encCost;
		}

		// Calculate the final cost of the repair.
		int cost = (int) Math.ceil((baseCost + encTotalCost) * repairRatio);
		if (sendMsg) {
			DecimalFormat df = new DecimalFormat("#.##");
			player.sendMessage(ChatColor.GRAY + "SUBTOTAL: " + ChatColor.GREEN
					+ (baseCost + encTotalCost));
			player.sendMessage(ChatColor.GRAY + " * Item damage scale: "
					+ ChatColor.GREEN + df.format(repairRatio));
			player.sendMessage(ChatColor.GOLD + "TOTAL: " + cost);
		}
		return cost;
	}

	/**
	 * Uses the same pricing as GetRepairCost, but scales it by the remaining share of durability
	 * and the salvage multiplier. Example: subtotal 160 and durability 50 of 250 give 1 - 0.2 =
	 * 0.8, and multiplier 0.5 gives ceil(64)=64. An undamaged item pays the subtotal times the
	 * multiplier.
	 */
	private int GetSalvagePrice(Player player, ItemStack item, boolean sendMsg) {
		// Get the remaining durability share of the item.
		short maxDurability = item.getType().getMaxDurability();
		short currentDurability = item.getDurability();
		// The ratio is inverted: an undamaged item scores 1.0, and a worn-out one approaches 0.
		double repairRatio = 1.0 - ((double) currentDurability / maxDurability);

		// Salvage mulitplier from config.
		double salvageMult =
				plugin.getConfig().getDouble("MODIFIERS.SALVAGE_MULTIPLIER");

		// Look up base cost of the item.
		String itemName = item.getType().name();
		int baseCost =
				plugin.getConfig().getInt("ITEM." + itemName + ".COST");
		if (sendMsg) {
			player.sendMessage(ChatColor.GREEN + "Salvage Payout:");
			player.sendMessage(ChatColor.GRAY
					+ plugin.getConfig().getString("ITEM." + itemName + ".NAME") + ": "
					+ ChatColor.GREEN + baseCost);
		}

		// Check enchantment costs.
		int encTotalCost = 0;

		double enchantmentMaterialModifier = GetEnchantmentMaterialModifier(itemName);

		Map<Enchantment, Integer> ents = item.getEnchantments();
		for (Map.Entry<Enchantment, Integer> entry : ents.entrySet()) {
			String encKey = entry.getKey().getName();
			int encLevel = entry.getValue();
			int encCost = 0;
			if (encLevel > 0 && encLevel <= 5) {
				encCost =
						(int) Math.ceil(enchantmentMaterialModifier
								* plugin.getConfig().getInt(
										"ENCHANTMENT." + encKey + ".LEVEL_" + encLevel
												+ "_COST"));
			} else {
				encCost =
						(int) Math.ceil(enchantmentMaterialModifier
								* plugin.getConfig().getInt(
										"ENCHANTMENT." + encKey + ".DEFAULT_COST"));
			}
			if (sendMsg) {
				String encDecodedName =
						plugin.getConfig().getString("ENCHANTMENT." + encKey + ".NAME");
				player.sendMessage((ChatColor.GRAY + " + " + encDecodedName)
						+ " " + encLevel + ": " + ChatColor.GREEN
						+ encCost);
			}
			encTotalCost += encCost;
		}

		int cost = (int) Math.ceil((baseCost + encTotalCost) * repairRatio * salvageMult);
		if (sendMsg) {
			DecimalFormat df = new DecimalFormat("#.##");
			player.sendMessage(ChatColor.GRAY + "SUBTOTAL: " + ChatColor.GREEN
					+ (baseCost + encTotalCost));
			player.sendMessage(ChatColor.GRAY + " * Item durability scale: "
					+ ChatColor.GREEN + df.format(repairRatio));
			player.sendMessage(ChatColor.GRAY + " * Salvage multiplier: "
					+ ChatColor.GREEN + df.format(salvageMult));
			player.sendMessage(ChatColor.GOLD + "TOTAL: " + cost);
		}
		return cost;
	}

	/**
	 * Credits the configured account with BANK_PROFIT times the price; for example, 32 at 0.25
	 * deposits 8. The account is created first when the economy does not know it.
	 */
	private void BankProfit(Player player, double pricePaid) {
		// Pay the configured bank, if enabled, to make money for repairs.
		if (plugin.getConfig().getBoolean("MODIFIERS.PAYTO.ENABLED")) {
			// Get the percent profit
			double bankPercent = plugin.getConfig().getDouble("MODIFIERS.PAYTO.BANK_PROFIT");

			// Calculate cut
			double deposit = pricePaid * bankPercent;

			// Bank for auto payment.
			String bankName = plugin.getConfig().getString("MODIFIERS.PAYTO.ACCOUNT");
			// Check if bank account exists, if not, create account.
			if (plugin.economy.hasAccount(bankName))
				plugin.economy.depositPlayer(bankName, deposit);
			else {
				plugin.economy.createPlayerAccount(bankName);
				plugin.economy.depositPlayer(bankName, deposit);
			}
		}
	}

	/**
	 * Returns whether the bank paid its share of a salvage payout. With price 64 and BANK_PROFIT
	 * 0.25 it withdraws 16 and returns true only if the account holds that much. A missing account
	 * is created, but the call still returns false, so that salvage is refused.
	 */
	private boolean BankLoss(Player player, double pricePaid) {
		// Get the percent profit
		double bankPercent =
				plugin.getConfig().getDouble("MODIFIERS.PAYTO.BANK_PROFIT");

		// Bank for auto payment.
		String bankName = plugin.getConfig().getString("MODIFIERS.PAYTO.ACCOUNT");
		// Calculate cut
		double amount = pricePaid * bankPercent;

		// Check if bank account exists, if not, create account.
		if (plugin.economy.hasAccount(bankName)) {
			// Check if bank account can afford bankPercent of price paid.
			if (plugin.economy.has(bankName, amount)) {
				// Auto pay amount
				plugin.economy.withdrawPlayer(bankName, amount);
				return true;
			} else {
				return false;
			}
		} else {
			plugin.economy.createPlayerAccount(bankName);
			return false;
		}
	}

	/**
	 * Picks the enchantment cost multiplier from the text before the first underscore of the
	 * material name; for example, DIAMOND_SWORD uses DIAMOND. Names with no underscore, or
	 * starting with one, use DEFAULT.
	 */
	private double GetEnchantmentMaterialModifier(String itemName) {
		String mat = "DEFAULT";
		int i = itemName.indexOf("_");
		if (i > 0)
			mat = itemName.substring(0, i);
		double modifier =
				plugin.getConfig().getDouble(
						"MODIFIERS.ENCHANTMENT_MATERIAL_MODIFIERS." + mat);
		// A missing or zero entry reads as 0.0, so it falls back to the DEFAULT modifier instead
		// of making enchantments free.
		if (modifier == 0.0)
			modifier =
					plugin.getConfig().getDouble(
							"MODIFIERS.ENCHANTMENT_MATERIAL_MODIFIERS.DEFAULT");
		return modifier;
	}
}
