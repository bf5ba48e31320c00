/*
 * Checks newly written signs whose second line reads "[repairsign]" and turns them into estimate,
 * repair or salvage stations based on the third line, accepting several word-order variants. A
 * recognized type with the matching placement permission gets both lines rewritten in canonical
 * capitalization with configured color prefixes. An unknown type or a missing permission cancels
 * the change and breaks the sign. The constructor stores the plugin in a static field and
 * registers the listener, and the handler later reads config, permissions and logging through that
 * field.
 */
package com.galtetia;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

public class BlockListener implements Listener {
	/**
	 * Static, so every instance shares whichever plugin was passed to the most recent constructor;
	 * it must be set before events arrive, which the constructor ensures by assigning it before
	 * registering.
	 */
	public static RepairSign plugin;
	
	public BlockListener(RepairSign instance) {
		plugin = instance;
		// Registration happens here, so constructing the object is all that is needed to start
		// receiving sign events.
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}
	
	@EventHandler(priority = EventPriority.NORMAL)
	public void onSignChange(SignChangeEvent event)	{
		if(event.isCancelled())
			return;
	
		Player player = event.getPlayer();
		// getLine is zero-based, so these are the sign's second and third lines; the header and
		// station type live there, not on the first line.
		String line1 = event.getLine(1);
		String line2 = event.getLine(2);
		
		//Load colors from config
		String SignColor_1 = plugin.ReturnColor(plugin.getConfig().getString("MODIFIERS.COLOR_1"));
		// Both colors are looked up on every sign change, even for signs that are not repair
		// signs, because this happens before any text is checked.
		String SignColor_2 = plugin.ReturnColor(plugin.getConfig().getString("MODIFIERS.COLOR_2"));
		
		//Check if sign has been formatted and created by a player
		if ( line1 == null || line2 == null || player == null)
			return;

		if (line1.equalsIgnoreCase("[repairsign]")) { //RepairSign has been created
			
			// All comparisons ignore case, so "ESTIMATE Armor" is accepted as well.
			if (line2.equalsIgnoreCase("estimate") || line2.equalsIgnoreCase("estimate armor") || line2.equalsIgnoreCase("armor estimate")) {		
				
				if (line2.equalsIgnoreCase("armor estimate")) //Normalize word order
					line2 = "estimate armor";
				
				if (plugin.permission.has(player, "repairsign.place.estimate")) {

					event.setLine(1, SignColor_1+"[RepairSign]");
					// The canonical text written here is what PlayerListener later passes through
					// ColorReplace and compares case-insensitively, so changing these strings
					// means changing its dispatch too.
					event.setLine(2, SignColor_2+(line2.equalsIgnoreCase("estimate")?"Estimate":"Estimate Armor"));
					player.sendMessage("Repair Estimate Station created.");
				}
				else { //Not permitted
					event.setCancelled(true);
					// Cancelling keeps the typed text from being applied, and breakNaturally
					// removes the sign block so an unauthorized station never stays in the world.
					event.getBlock().breakNaturally();
					player.sendMessage("You do not have permission to create a Repair Estimate Station.");
				}
			}
			
			else if (line2.equalsIgnoreCase("repair") || line2.equalsIgnoreCase("repair armor") || line2.equalsIgnoreCase("armor repair")) {

				if (line2.equalsIgnoreCase("armor repair")) //Normalize word order
					line2 = "repair armor";
								
				if (plugin.permission.has(player, "repairsign.place.repair")) {
					event.setLine(1, SignColor_1+"[RepairSign]");
					event.setLine(2, SignColor_2+(line2.equalsIgnoreCase("repair")?"Repair":"Repair Armor"));
					player.sendMessage("Repair Station created.");
					Location loc = event.getBlock().getLocation();
					plugin.Log("Repair Station created at: " + loc.getBlockX()+", "+loc.getBlockY()+", "+loc.getBlockZ());

				}
				else { //Not permitted
					event.setCancelled(true);
					event.getBlock().breakNaturally();
					player.sendMessage("You do not have permission to place a Repair Station.");
				}
				
			}
			
			else if (line2.equalsIgnoreCase("salvage") || line2.equalsIgnoreCase("salvage value")
					|| line2.equalsIgnoreCase("value salvage") || line2.equalsIgnoreCase("salvage cost")) {

				// Both "value salvage" and "salvage cost" collapse to "salvage value"; plain
				// "salvage" is left unchanged and becomes the selling station.
				if (line2.equalsIgnoreCase("value salvage") || line2.equalsIgnoreCase("salvage cost")) //Accept several variations
					line2 = "salvage value";
								
				if (plugin.permission.has(player, "repairsign.place.salvage")) {
					event.setLine(1, SignColor_1+"[RepairSign]");
					event.setLine(2, SignColor_2+(line2.equalsIgnoreCase("salvage")?"Salvage":"Salvage Value"));
					player.sendMessage("Salvage Station created.");
					Location loc = event.getBlock().getLocation();
					plugin.Log("Salvage Station created at: " + loc.getBlockX()+", "+loc.getBlockY()+", "+loc.getBlockZ());
				}
				else { //Not permitted
					event.setCancelled(true);
					event.getBlock().breakNaturally();
					player.sendMessage("You do not have permission to place a Salvage Station.");
				}
				
			}
			
			else { //Error
				// Any other third line under a [repairsign] header is rejected the same way as a
				// missing permission.
				event.setCancelled(true);
				event.getBlock().breakNaturally();
				player.sendMessage("Error creating Repair Station, Check line 3");		
			}
		}
	}
}
