/*
 * Validates newly written signs that carry the [RepairSign] marker and turns them into estimate,
 * repair or salvage stations. On each sign edit it reads the second and third rows and maps the
 * accepted spellings of the station type to one canonical label. It then checks the matching place
 * permission and rewrites the rows so that PlayerListener can later recognise the sign. Refused or
 * unrecognised signs are cancelled and broken.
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
	 * Static, so every instance shares the plugin passed to the latest constructor; it supplies
	 * the permission service and logging.
	 */
	public static RepairSign plugin;

	public BlockListener(RepairSign instance) {
		plugin = instance;
		// Registers itself when constructed, so creating the object is enough to start receiving
		// sign events.
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onSignChange(SignChangeEvent event) {
		if (event.isCancelled())
			return;

		Player player = event.getPlayer();
		// Row indexes are zero-based, so these are the second and third rows of the sign.
		String Line1 = event.getLine(1);
		String Line2 = event.getLine(2);

		if (Line1 == null || Line2 == null || player == null)
			return;

		// This is a sign for us if it contains the [RepairSign] marker.
		if (Line1.equalsIgnoreCase("[repairsign]")) {
			if (Line2.equalsIgnoreCase("estimate")
					|| Line2.equalsIgnoreCase("estimate armor")
					|| Line2.equalsIgnoreCase("armor estimate")) {
				// The reversed word order is folded into the same label, so the rewritten text has
				// only two forms per station.
				if (Line2.equalsIgnoreCase("armor estimate"))
					Line2 = "estimate armor";
				// Check permissions to create an estimate station.
				if (plugin.permission.has(player, "repairsign.place.estimate")) {
					event.setLine(1, "[RepairSign]");
					// The canonical text matters: PlayerListener matches these exact words,
					// ignoring case, to pick the station action.
					event.setLine(2, Line2.equalsIgnoreCase("estimate") ? "Estimate" : "Estimate Armor");
					player.sendMessage("Repair Estimate Station created.");
				} else {
					event.setCancelled(true);
					// Cancelling keeps the text from being applied, and breaking the block drops
					// the sign, so no half-made station is left behind.
					event.getBlock().breakNaturally();
					player.sendMessage("You do not have permission to create a Repair Estimate Station.");
				}
			} else if (Line2.equalsIgnoreCase("repair")
					|| Line2.equalsIgnoreCase("repair armor")
					|| Line2.equalsIgnoreCase("armor repair")) {
				if (Line2.equalsIgnoreCase("armor repair"))
					Line2 = "repair armor";
				// Check permission to create a repair station.
				if (plugin.permission.has(player, "repairsign.place.repair")) {
					event.setLine(1, "[RepairSign]");
					event.setLine(2, Line2.equalsIgnoreCase("repair") ? "Repair" : "Repair Armor");
					player.sendMessage("Repair Station created.");
					
					Location loc = event.getBlock().getLocation();
					plugin.Log("Repair Station created at: " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
				} else {
					event.setCancelled(true);
					event.getBlock().breakNaturally();
					player.sendMessage("You do not have permission to place a Repair Station.");
				}
			} else if (Line2.equalsIgnoreCase("salvage")
					|| Line2.equalsIgnoreCase("salvage value")
					|| Line2.equalsIgnoreCase("value salvage")) {
				if (Line2.equalsIgnoreCase("value salvage"))
					Line2 = "salvage value";
				// Check permissions to create a salvage station.
				if (plugin.permission.has(player, "repairsign.place.salvage")) {
					event.setLine(1, "[RepairSign]");
					event.setLine(2, Line2.equalsIgnoreCase("salvage") ? "Salvage" : "Salvage Value");
					player.sendMessage("Salvage Station created.");

					Location loc = event.getBlock().getLocation();
					plugin.Log("Salvage Station created at: " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
				} else {
					event.setCancelled(true);
					event.getBlock().breakNaturally();
					player.sendMessage("You do not have permission to place a Salvage Station.");
				}
			} else {
				// The marker is present but the type is unknown, so the sign is removed the same
				// way as a refused one.
				event.setCancelled(true);
				event.getBlock().breakNaturally();
				player.sendMessage("Error creating Repair Station, Check line 2");
			}
		}
	}
}
