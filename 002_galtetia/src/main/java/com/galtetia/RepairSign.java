/*
 * Bukkit plugin entry point: on enable it records its description, constructs the player and block
 * listeners, then looks up Vault and its economy and permission services, disabling itself if any
 * is missing. If still enabled, it merges default config values to disk and starts metrics
 * reporting. The repairsign/rs command reloads the config, and when MODIFIERS.DEBUG is true it
 * also offers repair, damage, armor and dupe subcommands to permitted players. The economy and
 * permission fields are filled by the Vault lookup and are public, so code holding this instance
 * can use them.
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
	private Logger log = Logger.getLogger("Minecraft");
	public PluginDescriptionFile pdf = null;
	public Economy economy = null;
	public Permission permission = null;
	
	public void onDisable() {
		Log(pdf.getName() + " v" + pdf.getVersion() + " disabled");
	}

	public void onEnable() {
		// pdf must be set first because the log lines, setupVault and onDisable all read its name.
		pdf = getDescription();
		Log(pdf.getName() + " v" + pdf.getVersion() + " enabled");
		
		// Load Listeners
		new PlayerListener(this);
		new BlockListener(this);
		
		setupVault(this.getServer().getPluginManager());
		// setupVault disables this plugin when Vault, an economy or a permission provider is
		// missing, so stopping here skips config loading and metrics.
		if (!this.getServer().getPluginManager().isPluginEnabled(this))
			return;
		loadConfig();
	
		// A metrics IOException is caught and ignored, so enabling still completes without
		// metrics.
		try {
		    Metrics metrics = new Metrics(this);
		    if (!metrics.isOptOut()) {
		    	metrics.start();
		    }
		} catch (IOException e) {
		}
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// Reload is checked before debug mode, so it works whatever the debug flag is; the console
		// skips the permission check.
		if((cmd.getName().equalsIgnoreCase("repairsign") || cmd.getName().equalsIgnoreCase("rs")) && (args.length == 1) && args[0].equalsIgnoreCase("reload")) {
			if(sender instanceof Player) {
				if(permission.has((Player)sender, "repairsign.reload")) {
					reloadConfig();
					sender.sendMessage(pdf.getName() + " reloaded");
					Log(pdf.getName() + " reloaded");
				} else {
					sender.sendMessage("You do not have permission to reload " + pdf.getName());
					// Returning false makes Bukkit also send the command's usage text.
					return false;
				}
			} else {
				reloadConfig();
				Log(pdf.getName() + " reloaded");
			}
			return true;
		}
		
		// Debug subcommands exist only while the config flag is true; in this mode any other
		// argument still returns true without a reply.
		if(getConfig().getBoolean("MODIFIERS.DEBUG") && (cmd.getName().equalsIgnoreCase("repairsign") || cmd.getName().equalsIgnoreCase("rs"))) {
			if(sender instanceof Player) {
				Player player = (Player)sender;
				if(permission.has(player,"repairsign.debug")) {
					if((args.length == 1) && args[0].equalsIgnoreCase("repair")) {
						// Durability counts damage taken, so 0 means fully repaired.
						player.getItemInHand().setDurability((short) 0);
						UpdateInventory(player);
						player.sendMessage("DEBUG: Item Repaired");
					} else if((args.length == 1) && args[0].equalsIgnoreCase("damage")) {
						// Sets damage to half the maximum; for example, a maximum of 250 gives
						// 125, and integer division rounds odd maxima down.
						player.getItemInHand().setDurability((short) (player.getItemInHand().getType().getMaxDurability() / 2));
						UpdateInventory(player);
						player.sendMessage("DEBUG: Item Damaged 50%");
					} else if((args.length == 1) && args[0].equalsIgnoreCase("armor")) {
						// Empty armor slots are skipped
						if(player.getInventory().getHelmet() != null) player.getInventory().getHelmet().setDurability((short) 0);
						if(player.getInventory().getChestplate() != null) player.getInventory().getChestplate().setDurability((short) 0);
						if(player.getInventory().getLeggings() != null) player.getInventory().getLeggings().setDurability((short) 0);
						if(player.getInventory().getBoots() != null) player.getInventory().getBoots().setDurability((short) 0);
						UpdateInventory(player);
						player.sendMessage("DEBUG: Armor Repaired");
					} else if((args.length == 1) && args[0].equalsIgnoreCase("dupe")) {
						// Copies the held stack, including its amount, and adds the copy; addItem
						// leaves out whatever does not fit in a full inventory.
						final ItemStack item = new ItemStack(player.getItemInHand());
						player.getInventory().addItem(item);
						UpdateInventory(player);
						player.sendMessage("DEBUG: Item Duplicated");
					}
				} else {
					player.sendMessage("You dont not have permission to run debug commands");
				}
			}	else {
				Log(pdf.getName() + ": Sorry only for in game players");
			}
			return true;
		}
		
		return false;
	}
	
	private void UpdateInventory(final Player player) {
		player.updateInventory();
	}
	
	private void setupVault(PluginManager pm) {
		Plugin vault = pm.getPlugin("Vault");
		// Looking up this plugin by its own name gives the handle passed to disablePlugin.
		Plugin thisplugin = pm.getPlugin(pdf.getName());
		// Not found
		if(vault == null || !(vault instanceof Vault)) {
			Log(pdf.getName() + ": Vault not loaded: no economy support & no permission elevation support");
			pm.disablePlugin(thisplugin); // Doesn't have it
		} else {
			Log(pdf.getName() + ": Loaded Vault v" + vault.getDescription().getVersion());
			if(!setupEconomy()) {
				Log(pdf.getName() + ": No economy plugin detected - economy command costs not available");
				pm.disablePlugin(thisplugin);
			}
			
			// This runs even when the economy lookup failed, so both missing services get logged.
			if(!setupPermission()) {
				Log(pdf.getName() + ": No permissions plugin detected - no permission elevation support");
				pm.disablePlugin(thisplugin);
			}
		}  
	}
	
	private boolean setupEconomy() {
		RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
		if (economyProvider != null) {
			economy = economyProvider.getProvider();
        }
		// When no provider is registered, economy is left unchanged and the method returns false
		// unless it was already set.
		return (economy != null);
	}

	private boolean setupPermission() {
		RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(Permission.class);
		if (permissionProvider != null) {
			permission = permissionProvider.getProvider();
		}
		return (permission != null);
	}
	
	private void loadConfig() {
		// copyDefaults merges values from the bundled default config into the loaded one without
		// overwriting existing keys, and saveConfig writes the merged result.
		getConfig().options().copyDefaults(true);
		saveConfig(); // Save config to disk
	}
	
	public void Log(String msg) {
		log.info(msg);
	}
}
