/*
 * Makes left-clicks on station signs do repair estimates, repairs, salvage estimates and salvage
 * sales priced from the config, and tells permitted players about updates when they join.
 * onPlayerInteract accepts only left-clicked signs headed "[RepairSign]" and hands off, by the
 * third line, to one of six Sign methods, each checking its own permission. Repair pricing runs
 * through GetRepairCost and salvage pricing through GetSalvagePrice, both adding enchantment costs
 * scaled by GetEnchantmentMaterialModifier. Money moves through plugin.economy by player name.
 * When MODIFIERS.PAYTO.ENABLED is set, BankProfit or BankLoss also credit or debit a named account
 * by a configured fraction.
 */
package com.galtetia;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Map.Entry;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerListener implements Listener {
	
	public static RepairSign plugin;
	/**
	 * Replaced by a fresh checker on each qualifying join, so it only ever holds the last one
	 * created.
	 */
	protected UpdateChecker updateChecker;

	public PlayerListener(RepairSign instance) {
		plugin = instance;
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}
	
    @EventHandler
    public void onPlayerJoin (PlayerJoinEvent e){ // Called when a player joins the server.
         Player player = e.getPlayer();
         
         // Permission is tested first and the config flag second, so no checker is built for
         // players without the permission or when checking is turned off.
         if (plugin.permission.has(player,"repairsign.update") && plugin.getConfig().getBoolean("MODIFIERS.Update-Check")){
              updateChecker = new UpdateChecker(plugin);
              if (updateChecker.updateNeeded()){
                   player.sendMessage(ChatColor.DARK_PURPLE + "["+plugin.pdf.getName()+"]"+ChatColor.AQUA + " A new Version is available: "+ updateChecker.getVersion());
                   player.sendMessage(ChatColor.DARK_PURPLE+"["+plugin.pdf.getName()+"]"+ChatColor.AQUA+" Get it from: "+updateChecker.getLink());
              }
         }
    }
    
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerInteract(PlayerInteractEvent event) {
		if(event.isCancelled())	//Event has been cancelled
			return;

		Player player = event.getPlayer();

		if(player == null) //Invalid player
			return;

		// Only LEFT_CLICK_BLOCK reaches the sign logic; right clicks and air clicks are ignored.
		if (event.getAction() != Action.LEFT_CLICK_BLOCK) //User didn't left click a block
			return;

		Block block = event.getClickedBlock();
		if(block == null)
			return;

		if(!(block.getState() instanceof Sign))
			return;

		Sign sign = (Sign) block.getState();
		// Indexes 1 and 2 are the second and third lines, the same ones BlockListener rewrote with
		// color prefixes, so they go through ColorReplace before being compared.
		String line1 = plugin.ColorReplace(sign.getLine(1));
		String line2 = plugin.ColorReplace(sign.getLine(2));

		if ( line1 == null || line2 == null ) 		//Blank lines
			return;

		if (line1.equalsIgnoreCase("[RepairSign]")) //Found a repair sign
		{
			// The creative restriction comes before any permission test and applies to every
			// station type, estimates included.
			if (plugin.getConfig().getBoolean("MODIFIERS.DENY_CREATIVE") && player.getGameMode() == GameMode.CREATIVE)  { //Creative mode disabled
				player.sendMessage("Repairs are disabled for Creative users");
				return;
			}

			if (line2.equalsIgnoreCase("estimate"))
				SignEstimate(player);
			else if (line2.equalsIgnoreCase("estimate armor"))
				SignEstimateArmor(player);
			else if (line2.equalsIgnoreCase("repair"))
				SignRepair(player);
			else if (line2.equalsIgnoreCase("repair armor") || line2.equalsIgnoreCase("repair armo"))
				SignRepairArmor(player);
			else if (line2.equalsIgnoreCase("salvage value"))
				SignSalvageCost(player);
			else if (line2.equalsIgnoreCase("salvage"))
				SignSalvage(player);
		}
	}


	private void SignEstimate(Player player) {

		if(plugin.permission.has(player,"repairsign.use.estimate"))
		{
			// Only materials with an ITEM.<MATERIAL>.COST config entry are priced, so an empty
			// hand or an unlisted item gets this message instead of an estimate.
			if(!plugin.getConfig().contains("ITEM."+player.getItemInHand().getType().name()+".COST")) {
				player.sendMessage(ChatColor.GREEN+"Invalid item, hold item in hand.");
			} else {				
				GetRepairCost(player,player.getItemInHand(),true);
			}
		}
		else {
			player.sendMessage("You do not have permission to use a Repair Estimate Station.");
		}
	}

	private void SignRepair(Player player) {
		if(plugin.permission.has(player,"repairsign.use.repair")) {
			
			if(!plugin.getConfig().contains("ITEM."+player.getItemInHand().getType().name()+".COST")) {
				player.sendMessage(ChatColor.GREEN+"Invalid item, hold item in hand.");
				return;
			} else {
				
				// The cost is computed without the itemized messages, and the balance check comes
				// before any money moves or durability changes.
				int cost = GetRepairCost(player,player.getItemInHand(),false);
				if(plugin.economy.has(player.getName(),cost)) {
					
					if(plugin.getConfig().getBoolean("MODIFIERS.PAYTO.ENABLED"))
						BankProfit(player, cost);
					plugin.economy.withdrawPlayer(player.getName(), cost);

					// Durability here counts damage taken, so 0 means fully repaired, matching the
					// ratio GetRepairCost uses.
					player.getItemInHand().setDurability((short)0);
					
					player.sendMessage(ChatColor.GOLD+"Item repaired at a cost of " + cost);
					
				}
				else
					player.sendMessage("You do not have enough money to repair this item.");
			} 
		}
		else {
			player.sendMessage("You do not have permission to use a Repair Station.");
		}		
	}

	@SuppressWarnings("deprecation")
	private void SignEstimateArmor(Player player) { 
		
		if(plugin.permission.has(player,"repairsign.use.estimate")) {
			
			int h = 0; int c=0; int l= 0; int b = 0; 
			player.sendMessage(ChatColor.GREEN + "Repair Price Estimate:");
			
			// instanceof is false for null, so an empty slot is skipped and adds 0. Unlike the
			// single-item stations, no ITEM config entry is required, and worn pieces are priced
			// without itemized lines.
			if(player.getInventory().getHelmet() instanceof ItemStack) {
				h = GetRepairCost(player,player.getInventory().getHelmet(),false);
				player.sendMessage(ChatColor.GRAY + "Helmet: " +ChatColor.GREEN+h);
			}
			
			if(player.getInventory().getChestplate() instanceof ItemStack) {
				c = GetRepairCost(player,player.getInventory().getChestplate(),false);
				player.sendMessage(ChatColor.GRAY + "Chestplate: " +ChatColor.GREEN+c);
			}
			if(player.getInventory().getLeggings() instanceof ItemStack) {
				l = GetRepairCost(player,player.getInventory().getLeggings(),false);
				player.sendMessage(ChatColor.GRAY + "Leggings: " +ChatColor.GREEN+l);
			}
			if(player.getInventory().getBoots() instanceof ItemStack) {
				b = GetRepairCost(player,player.getInventory().getBoots(),false);
				player.sendMessage(ChatColor.GRAY + "Boots: " +ChatColor.GREEN+b);
			}
			
			// For example, a helmet costing 12, boots costing 5 and nothing else gives a total of
			// 17.
			int cost = h+c+l+b;
			player.sendMessage(ChatColor.GOLD + "TOTAL: "+cost);
		}
		else {
			player.sendMessage("You do not have permission to use a Repair Estimate Station.");
		}
	}

	@SuppressWarnings("deprecation")
	private void SignRepairArmor(Player player) {
		if(plugin.permission.has(player,"repairsign.use.repair")) {
			
			int h = 0; int c=0; int l= 0; int b = 0; 
			player.sendMessage(ChatColor.GREEN + "Repair Price:");
			if(player.getInventory().getHelmet() instanceof ItemStack) {
				h = GetRepairCost(player,player.getInventory().getHelmet(),false);
				player.sendMessage(ChatColor.GRAY + "Helmet: " +ChatColor.GREEN+h);
			}
			if(player.getInventory().getChestplate() instanceof ItemStack) {
				c = GetRepairCost(player,player.getInventory().getChestplate(),false);
				player.sendMessage(ChatColor.GRAY + "Chestplate: " +ChatColor.GREEN+c);
			}
			if(player.getInventory().getLeggings() instanceof ItemStack) {
				l = GetRepairCost(player,player.getInventory().getLeggings(),false);
				player.sendMessage(ChatColor.GRAY + "Leggings: " +ChatColor.GREEN+l);
			}
			if(player.getInventory().getBoots() instanceof ItemStack) {
				b = GetRepairCost(player,player.getInventory().getBoots(),false);
				player.sendMessage(ChatColor.GRAY + "Boots: " +ChatColor.GREEN+b);
			}
			
			int cost = h+c+l+b;
			
			// With a total of 0 the balance check passes, and BankProfit runs with 0 before the
			// zero case is handled below.
			if(plugin.economy.has(player.getName(),cost)) {
				if(plugin.getConfig().getBoolean("MODIFIERS.PAYTO.ENABLED"))
					BankProfit(player, cost);
				// When nothing is damaged, durability is left alone and no withdrawal is made.
				if(cost != 0) {

					// Every worn piece is reset, including pieces that contributed 0 to the total.
					if(player.getInventory().getHelmet() instanceof ItemStack)
						player.getInventory().getHelmet().setDurability((short)0);
						
					if(player.getInventory().getChestplate() instanceof ItemStack)
						player.getInventory().getChestplate().setDurability((short)0);
							
					if(player.getInventory().getLeggings() instanceof ItemStack)
						player.getInventory().getLeggings().setDurability((short)0);
						
					if(player.getInventory().getBoots() instanceof ItemStack)
						player.getInventory().getBoots().setDurability((short)0);
							
					plugin.economy.withdrawPlayer(player.getName(), cost);
					player.sendMessage(ChatColor.GOLD+"Armor repaired at a cost of " + cost); 
						
				}
				else
					player.sendMessage(ChatColor.GOLD+"Armor at full health, nothing to repair.");
			}
			else
				player.sendMessage("You do not have enough money to repair your armor.");
		} 
		else {
			player.sendMessage("You do not have permission to use a Repair Station.");
		}
	}
	
	private void SignSalvageCost(Player player) {
		
		if(plugin.permission.has(player,"repairsign.use.salvagevalue")) {
			if(!plugin.getConfig().contains("ITEM."+player.getItemInHand().getType().name()+".COST")) {
				player.sendMessage(ChatColor.GREEN+"Invalid item, hold item in hand.");
			} else {	
				GetSalvagePrice(player,player.getItemInHand(), true);	
			}
		} 
		else {
			player.sendMessage("You do not have permission to use a Salvage Estimate Station.");
		}
	}

	@SuppressWarnings("deprecation")
	private void SignSalvage(Player player) {
		
		if(plugin.permission.has(player,"repairsign.use.salvage")) {
			if(!plugin.getConfig().contains("ITEM."+player.getItemInHand().getType().name()+".COST")) {
				player.sendMessage(ChatColor.GREEN+"Invalid item, hold item in hand.");
			} else {
				int cost = GetSalvagePrice(player,player.getItemInHand(),false);
				// Without pay-to, the sale always proceeds. With it, the bank account must first
				// cover its share.
				Boolean bank = false;
				if(plugin.getConfig().getBoolean("MODIFIERS.PAYTO.ENABLED"))
					bank = BankLoss(player,cost);
				else bank = true;
				if(bank) {
					plugin.economy.depositPlayer(player.getName(), cost);
					// The whole stack in hand is removed, not a single item; UpdateInventory then
					// resends the inventory to the client.
					player.setItemInHand(null);
					UpdateInventory(player);
					player.sendMessage(ChatColor.GOLD+"Item salvaged at "+cost);
				}
				else
					player.sendMessage(plugin.getConfig().getString("MODIFIERS.PAYTO.ACCOUNT")+" account is broke, try again later.");	
			} 
		}
		else {
			player.sendMessage("You do not have permission to use a Salvage Station.");
		}
	}
	
	@SuppressWarnings("deprecation")
	private void UpdateInventory(Player player) {
		player.updateInventory();
	}
	
	private int GetRepairCost(Player player, ItemStack item, boolean sendMsg) {
		
		short maxDurability = item.getType().getMaxDurability();
		short durability = item.getDurability();
		// The ratio is damage over max durability. For example, 390 damage on a material with 1561
		// max durability gives about 0.25. A material with zero max durability and zero damage
		// gives NaN, which the final int cast turns into a cost of 0.
		double repairRatio = (double)durability/maxDurability;
		String itemName = item.getType().name();
		int encTotalCost = 0; //Total enchantment price
		int baseCost = 0; //Item base price
		
		// getInt returns 0 for a missing key, so unlisted armor pieces priced through the armor
		// stations have a base cost of 0.
		baseCost = plugin.getConfig().getInt("ITEM."+itemName+".COST"); //Get config price
		
		if(sendMsg) {
			player.sendMessage(ChatColor.GREEN+"Repair Price Estimate:");
			player.sendMessage(ChatColor.GRAY+plugin.getConfig().getString("ITEM."+itemName+".NAME")+": "+ChatColor.GREEN+baseCost);
		}
		
		double enchantmentMaterialModifier = GetEnchantmentMaterialModifier(itemName); //Gets the correct Material modifier to multiply enchantment costs by
		Map<Enchantment, Integer> ents = item.getEnchantments(); //Load in the enchantments
		
		for (Entry<Enchantment, Integer> entry : ents.entrySet())
		{
			String encName = entry.getKey().getName();
			// The raw enchantment name below is sent to the player on every call, including silent
			// ones.
			int encLevel = entry.getValue();
			// Levels 1 to 5 read LEVEL_<n>_COST and any other level reads DEFAULT_COST; each is
			// scaled and rounded up separately. For example, a modifier of 1.5 and a LEVEL_2_COST
			// of 7 give ceil(10.5) = 11.
			int encCost = 0;
			player.sendMessage(encName);
			
			//Calculate the enchantment price
			if (encLevel > 0 && encLevel <= 5) //Check if we have a stored value in config
				encCost = (int)Math.ceil(enchantmentMaterialModifier * plugin.getConfig().getInt("ENCHANTMENT."+encName+".LEVEL_"+encLevel+"_COST"));
			else
				encCost = (int)Math.ceil(enchantmentMaterialModifier * plugin.getConfig().getInt("ENCHANTMENT."+encName+".DEFAULT_COST")); //if not, use default cost
			
			if (sendMsg) {	
				String encDecodedName = plugin.getConfig().getString("ENCHANTMENT."+encName+".NAME"); //Decoded name from config (user readable name)
				player.sendMessage(ChatColor.GRAY+" + "+encDecodedName+" "+encLevel+": "+ChatColor.GREEN+encCost);			
			}
			
			encTotalCost += encCost;
		}
		
		// Rounding up happens once on the scaled subtotal. For example, a base of 100 plus
		// enchantments of 11 at ratio 0.25 gives ceil(27.75) = 28.
		int cost = (int)Math.ceil((baseCost+encTotalCost)*repairRatio);
		if (sendMsg) {
			DecimalFormat df = new DecimalFormat("#.##");
			player.sendMessage(ChatColor.GRAY+"SUBTOTAL: "+ChatColor.GREEN+(baseCost+encTotalCost));
			player.sendMessage(ChatColor.GRAY+" * Item damage scale: "+ChatColor.GREEN+df.format(repairRatio));
			player.sendMessage(ChatColor.GOLD+"TOTAL: "+cost);
		}
		return cost;
	}
	
	//TODO
	//GetSalvagePrice and GetRepairCost should be merged to a single function with different settings
	private int GetSalvagePrice(Player player, ItemStack item, boolean sendMsg) {
		
		short maxDurability = item.getType().getMaxDurability();
		short durability = item.getDurability();
		// Inverted relative to repair: this is the fraction of durability remaining, so an
		// undamaged item scores 1 and a heavily worn one scores close to 0.
		double repairRatio = 1-((double)durability/maxDurability);
		double salvageMult = plugin.getConfig().getDouble("MODIFIERS.SALVAGE_MULTIPLIER");
		
		String itemName = item.getType().name();
		int baseCost = plugin.getConfig().getInt("ITEM."+itemName+".COST");
		
		if(sendMsg) {
			player.sendMessage(ChatColor.GREEN+"Salvage Payout:");
			player.sendMessage(ChatColor.GRAY+plugin.getConfig().getString("ITEM."+itemName+".NAME")+": "+ChatColor.GREEN+baseCost);
		}
		
		int encTotalCost = 0;
		double enchantmentMaterialModifier = GetEnchantmentMaterialModifier(itemName);
		Map<Enchantment, Integer> ents = item.getEnchantments();
		
		for (Entry<Enchantment, Integer> entry : ents.entrySet())
		{
			String encName =  entry.getKey().getName();
			int encLevel = entry.getValue();
			int encCost = 0;
			
			if (encLevel > 0 && encLevel <= 5) //Check if we have a stored value in config
				encCost = (int)Math.ceil(enchantmentMaterialModifier * plugin.getConfig().getInt("ENCHANTMENT."+encName+".LEVEL_"+encLevel+"_COST"));
			else
				encCost = (int)Math.ceil(enchantmentMaterialModifier * plugin.getConfig().getInt("ENCHANTMENT."+encName+".DEFAULT_COST"));
			
			if (sendMsg) {
				String encDecodedName = plugin.getConfig().getString("ENCHANTMENT."+encName+".NAME");
				player.sendMessage(ChatColor.GRAY+" + "+encDecodedName+" "+encLevel+": "+ChatColor.GREEN+encCost);				
			}
			
			encTotalCost += encCost;
		}
		
		// For example, a base of 100, no enchantments, 390 damage of 1561 and a multiplier of 0.5
		// give ceil(100 × 0.7502 × 0.5) = ceil(37.51) = 38.
		int cost = (int)Math.ceil(((baseCost+encTotalCost)*repairRatio)*salvageMult); //Cost of salvage is based on cost multiplier and repair ratio
		
		if (sendMsg) {
			DecimalFormat df = new DecimalFormat("#.##");
			player.sendMessage(ChatColor.GRAY+"SUBTOTAL: "+ChatColor.GREEN+(baseCost+encTotalCost));
			player.sendMessage(ChatColor.GRAY+" * Item durability scale: "+ChatColor.GREEN+df.format(repairRatio));
			player.sendMessage(ChatColor.GRAY+" * Salvage multiplier: "+ChatColor.GREEN+df.format(salvageMult));
			player.sendMessage(ChatColor.GOLD+"TOTAL: "+cost);
		}
		return cost;
	}
	
	private void BankProfit(Player player, double pricePaid) {
		// Callers test this flag already; repeating it means a direct call with pay-to disabled
		// credits nothing.
		if(plugin.getConfig().getBoolean("MODIFIERS.PAYTO.ENABLED")) {
			double deposit = 0;
			double bankPercent = plugin.getConfig().getDouble("MODIFIERS.PAYTO.BANK_PROFIT");
			deposit = pricePaid * bankPercent;
			
			String bankName = plugin.getConfig().getString("MODIFIERS.PAYTO.ACCOUNT");
			// A missing bank account is created first, so the deposit is made either way.
			if(plugin.economy.hasAccount(bankName))
				plugin.economy.depositPlayer(bankName, deposit);
			else {
				plugin.economy.createPlayerAccount(bankName);	
				plugin.economy.depositPlayer(bankName, deposit);	
			}
		}
	}
	
	/**
	 * Returns true only when an existing bank account held at least pricePaid times BANK_PROFIT
	 * and that amount was withdrawn; the caller pays the player only on true.
	 */
	private boolean BankLoss(Player player, double pricePaid) {
		//Get Percentage from Config
		double bankPercent = plugin.getConfig().getDouble("MODIFIERS.PAYTO.BANK_PROFIT");
		String bankName = plugin.getConfig().getString("MODIFIERS.PAYTO.ACCOUNT");
		double amount = pricePaid * bankPercent;
		if(plugin.economy.hasAccount(bankName)) {
			if(plugin.economy.has(bankName, amount)) {	
				plugin.economy.withdrawPlayer(bankName,amount);
				return true;
			} 
			else {
				return false;
			} 
		} 
		else {
			// The account is created but false is still returned, so a salvage against a bank
			// account that did not yet exist is refused.
			plugin.economy.createPlayerAccount(bankName);
			return false;
		}
	}
	
	private double GetEnchantmentMaterialModifier(String itemName) {
		String mat = "DEFAULT";
		// The material is the text before the first underscore, so DIAMOND_SWORD gives DIAMOND;
		// names without an underscore, or starting with one, use DEFAULT.
		int i = itemName.indexOf("_");
		if(i > 0) //Found material, Ex: WOOD, DIAMOND, GOLD
			mat = itemName.substring(0, i); 
		
		//Get Modifier from Config based on Material found
		double modifier = plugin.getConfig().getDouble("MODIFIERS.ENCHANTMENT_MATERIAL_MODIFIERS."+mat);
		
		// A configured modifier of 0.0 cannot be told apart from a missing one, so both fall back
		// to the DEFAULT entry.
		if (modifier == 0.0) //if no modifier found, use Default
			modifier = plugin.getConfig().getDouble("MODIFIERS.ENCHANTMENT_MATERIAL_MODIFIERS.DEFAULT");
		
		return modifier;
	}
}
