/*
 * Runs a server plugin that hooks into Vault at startup and answers the repairsign and rs
 * commands. onEnable first stores the plugin description in pdf, because Log and setupVault both
 * read it. It then registers the listeners and looks up Vault's economy and permission providers,
 * disabling the plugin if Vault or either provider is missing. Only if the plugin is still enabled
 * does it copy config defaults, run the optional update check and start Metrics. onCommand later
 * uses the permission provider and the MODIFIERS config keys.
 */
package com.galtetia;

import java.io.IOException;
import java.util.logging.Logger;

import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.mcstats.Metrics;

public class RepairSign extends JavaPlugin {
	private Logger       log         = Logger.getLogger("Minecraft");
	public PluginDescriptionFile pdf = null;
	public Economy       economy     = null;
	public Permission    permission  = null;
	
	protected UpdateChecker updateChecker;
	public String updateUrl = "http://dev.bukkit.org/bukkit-plugins/repairsign/";
	public String updateRSS=System.getProperty("repairsign.updateRSS", "http://dev.bukkit.org/bukkit-plugins/repairsign/files.rss");
	
	@Override
	public void onDisable() {
		// Relies on onEnable having set pdf; otherwise building the message throws.
		Log(pdf.getName()+" v" + pdf.getVersion() + " disabled");
	}

	@Override
	public void onEnable() {
		pdf = this.getDescription();
		Log("v"+pdf.getVersion()+" enabled");
		
		// register listeners
		new PlayerListener(this);
		new BlockListener(this);
       
		//load vault support
		setupVault(this.getServer().getPluginManager());
		// setupVault may have disabled the plugin; stopping here skips config loading, the update
		// check and Metrics for a plugin that will not run.
		if (!this.getServer().getPluginManager().isPluginEnabled(this))
			return;
		
		//load config
		this.loadConfig();
		
		// Read after loadConfig so the key falls back to the copied default when the file lacks
		// it.
		if(this.getConfig().getBoolean("MODIFIERS.Update-Check")==true){
		updateChecker = new UpdateChecker(this);
			if (updateChecker.updateNeeded()) {
			// getVersion is the feed title with letters and spaces removed, so a title "RepairSign
			// v1.3" is logged as "1.3".
			Log("A new Version is available: "+ updateChecker.getVersion());
			Log("Get it from: " + updateChecker.getLink());
		}
		}
		
		// Metrics
		try
		{
		    // A failing Metrics start throws IOException, which is swallowed so the plugin still
		    // finishes enabling.
		    Metrics metrics = new Metrics(this);
		    metrics.start();
		}
		catch (IOException e)
		{    
		}
	}
	@Override
	public boolean onCommand(CommandSender sender, Command command,	String commandLabel, String[] args) {
		// The color branch needs exactly three arguments and a player sender. A console "/rs color
		// 1 red" falls through to the later branches: it reaches the debug branch when
		// MODIFIERS.DEBUG is true and otherwise returns false.
		if( ( command.getName().equalsIgnoreCase("repairsign") || command.getName().equalsIgnoreCase("rs") ) && args.length==3 && args[0].equalsIgnoreCase("color") && sender instanceof Player ) {
			if( permission.has( (Player)sender, "repairsign.color") ) {
				if( args[1].equalsIgnoreCase("1") || args[1].equalsIgnoreCase("2") ) {
					sender.sendMessage("Color changed to "+args[2]+". If this color is invalid it will be black.");
					// The raw argument is saved under COLOR_1 or COLOR_2 and the file is written
					// at once. ReturnColor gives the same empty string for unknown names as for
					// BLACK.
					this.getConfig().set("MODIFIERS.COLOR_"+args[1], args[2]);
					this.saveConfig();
				}
				else {
					sender.sendMessage("Please pick a line, 1 or 2");
				}
			}
			else {
				sender.sendMessage("You do not have permission to change the color");
				// Returning false makes Bukkit also show the command's usage text after the denial
				// message.
				return false;
			}
			return true;
		}	
		else if( ( command.getName().equalsIgnoreCase("repairsign") || command.getName().equalsIgnoreCase("rs") ) && args.length==1 && args[0].equalsIgnoreCase("reload") ) {
			if( sender instanceof Player ) {
				if( permission.has( (Player)sender, "repairsign.reload") ) {
					this.reloadConfig();
					sender.sendMessage(pdf.getName()+" reloaded");
					this.Log(pdf.getName()+" reloaded");
					return true;
				}
				else {
					sender.sendMessage("You do not have permission to reload "+pdf.getName());
					// Returning false here also makes Bukkit show the usage text.
					return false;
				}
			}
			else {
				/*
				 * Console reloads without a permission check
				 */
				this.reloadConfig();
				this.Log(pdf.getName()+" reloaded");
				return true;
			}
		}
		else if( this.getConfig().getBoolean("MODIFIERS.DEBUG")==true && ( command.getName().equalsIgnoreCase("repairsign") || command.getName().equalsIgnoreCase("rs") ) ){
			if( sender instanceof Player ) {
				Player player = (Player)sender;
				if( permission.has(player, "repairsign.debug") ) {
					if(args.length==1 && args[0].equalsIgnoreCase("repair") ) {
						// Durability counts damage taken, so 0 is a fully repaired item.
						player.getItemInHand().setDurability((short)0);
						UpdateInventory(player);
						player.sendMessage("DEBUG: Item Repaired");
					}
					else if(args.length==1 && args[0].equalsIgnoreCase("damage") ) {
						// Sets the damage to half the item's maximum, for example 125 for an item
						// with a maximum durability of 250.
						player.getItemInHand().setDurability((short)(player.getItemInHand().getType().getMaxDurability()/2));
						UpdateInventory(player);
						player.sendMessage("DEBUG: Item Damaged 50%"); 
					}
					else if(args.length==1 && args[0].equalsIgnoreCase("armor") ) {
						// Each armor getter returns null for an empty slot, so empty slots are skipped.
						if(player.getInventory().getHelmet() != null) player.getInventory().getHelmet().setDurability((short)0);
						if(player.getInventory().getChestplate() != null) player.getInventory().getChestplate().setDurability((short)0);
						if(player.getInventory().getLeggings() != null) player.getInventory().getLeggings().setDurability((short)0);
						if(player.getInventory().getBoots() != null) player.getInventory().getBoots().setDurability((short)0);
						UpdateInventory(player);
						player.sendMessage("DEBUG: Armor Repaired"); 
					}
					else if(args.length==1 && args[0].equalsIgnoreCase("dupe") ) {
						// Copies the held stack, keeping its amount and damage, and adds the copy
						// to the inventory.
						ItemStack item = new ItemStack(player.getItemInHand());
						player.getInventory().addItem(item);
						UpdateInventory(player);
						player.sendMessage("DEBUG: Item Duplicated"); 
					}
				}
				else {
					player.sendMessage("You dont not have permission to run debug commands");
				}
			}
			else {
				this.Log(pdf.getName()+": Sorry only for in game players");
			}
			return true;
		}
		return false;
	}
	/**
	 * Resends the inventory so the client shows durability changes made directly on the item
	 * stacks.
	 */
	private void UpdateInventory(Player player) { 
		player.updateInventory();
	}
	/**
	 * Removes each of the listed section-sign formatting codes for colors, styles and reset; any
	 * other character after a section sign is left in place.
	 */
	public String ColorReplace(String msg) {
		msg = msg.replace("\u00a71", "");
		msg = msg.replace("\u00a72", "");
		msg = msg.replace("\u00a73", "");
		msg = msg.replace("\u00a74", "");
		msg = msg.replace("\u00a75", "");
		msg = msg.replace("\u00a76", "");
		msg = msg.replace("\u00a77", "");
		msg = msg.replace("\u00a78", "");
		msg = msg.replace("\u00a79", "");
		msg = msg.replace("\u00a70", "");
		msg = msg.replace("\u00a7a", "");
		msg = msg.replace("\u00a7b", "");
		msg = msg.replace("\u00a7c", "");
		msg = msg.replace("\u00a7d", "");
		msg = msg.replace("\u00a7e", "");
		msg = msg.replace("\u00a7f", "");
		msg = msg.replace("\u00a7l", "");
		msg = msg.replace("\u00a7n", "");
		msg = msg.replace("\u00a7o", "");
		msg = msg.replace("\u00a7k", "");
		msg = msg.replace("\u00a7m", "");
		msg = msg.replace("\u00a7r", "");
		return msg;
	}
	/**
	 * Maps a color or style name, in any letter case, to its section-sign code. BLACK and any
	 * unrecognised name both return an empty string, so they leave the text's default color.
	 */
	public String ReturnColor(String color) {
		 if(color.equalsIgnoreCase("DARK_BLUE"))
             return "\u00a71";
		 else if(color.equalsIgnoreCase("DARK_GREEN"))
             return "\u00a72";
         else if(color.equalsIgnoreCase("DARK_AQUA"))
             return "\u00a73";
         else if(color.equalsIgnoreCase("DARK_RED"))
             return "\u00a74";
         else if(color.equalsIgnoreCase("DARK_PURPLE"))
             return "\u00a75";
         else if(color.equalsIgnoreCase("GOLD"))
             return "\u00a76";
         else if(color.equalsIgnoreCase("GRAY"))
             return "\u00a77";
         else if(color.equalsIgnoreCase("DARK_GRAY"))
             return "\u00a78";
         else if(color.equalsIgnoreCase("BLUE"))
             return "\u00a79";
         else if(color.equalsIgnoreCase("BLACK"))
             return "";
         else if(color.equalsIgnoreCase("GREEN"))
             return "\u00a7a";
         else if(color.equalsIgnoreCase("AQUA"))
             return "\u00a7b";
         else if(color.equalsIgnoreCase("RED"))
             return "\u00a7c";
         else if(color.equalsIgnoreCase("LIGHT_PURPLE"))
             return "\u00a7d";
         else if(color.equalsIgnoreCase("YELLOW"))
             return "\u00a7e";
         else if(color.equalsIgnoreCase("WHITE"))
             return "\u00a7f";
         else if(color.equalsIgnoreCase("BOLD"))
             return "\u00a7l";
         else if(color.equalsIgnoreCase("UNDERLINE"))
             return "\u00a7n";
         else if(color.equalsIgnoreCase("ITALIC"))
             return "\u00a7o";
         else if(color.equalsIgnoreCase("STRIKETHROUGH"))
             return "\u00a7m";
         else if(color.equalsIgnoreCase("RESET"))
             return "\u00a7r";
		return "";
	}
	private void setupVault(PluginManager pm) {
		Plugin vault = pm.getPlugin("Vault");
		// The plugin's own instance is looked up by name so it can be passed to disablePlugin.
		Plugin thisplugin = pm.getPlugin(pdf.getName());
		if (vault != null && vault instanceof Vault) {
			Log(pdf.getName()+ ": Loaded Vault v" + vault.getDescription().getVersion());
			// A missing economy disables the plugin, but the permission provider is still looked
			// up and reported.
			if (!setupEconomy() ) {
				Log(pdf.getName()+ ": No economy plugin detected - economy command costs not available");
				// Once the plugin is disabled here, onEnable stops before the config, update check
				// and metrics.
				pm.disablePlugin(thisplugin);
			}
			if (!setupPermission() ) {
				Log(pdf.getName()+ ": No permissions plugin detected - no permission elevation support");
				pm.disablePlugin(thisplugin);
			}
		}
		else {
			Log(pdf.getName()+ ": Vault not loaded: no economy support & no permission elevation support");
			pm.disablePlugin(thisplugin);
		}
	}
	private boolean setupEconomy() {
		RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(
				net.milkbowl.vault.economy.Economy.class);
		if (economyProvider != null) {
			economy = economyProvider.getProvider();
		}
		// economy stays null when no provider is registered, which makes this return false.
		return (economy != null);
	}
	private boolean setupPermission() {
		RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(
				net.milkbowl.vault.permission.Permission.class);
		if (permissionProvider != null) {
			permission = permissionProvider.getProvider();
		}
		// onCommand calls methods on permission without a null check, so the plugin only works
		// while this succeeds.
		return (permission != null);
	}
	private void loadConfig() {
		// Copies the default values into the live config, then saves so that any missing keys are
		// written to the file.
		this.getConfig().options().copyDefaults(true);
		this.saveConfig();
	}
	public void Log(String msg) {
		// Prefixes every message with the plugin name from the description, so pdf must already be
		// set.
		log.info("["+pdf.getName()+"] "+ msg);
	}
}
