/*
 * Exercises the RepairSign plug-in through an in-process Server and its Console, the way a player
 * or the server console would. Every test gets a new Server over a temporary plugins folder, loads
 * Vault and the plug-in through run, and then replays console lines. Log records and player
 * messages all go into one byte buffer, which the assertions search as a whole. Prices, scales and
 * totals are compared as exact text.
 */
package com.galtetia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Console;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Drives the part through the stand-in server and its console, as a player or the console would.
 */
class RepairSignTest {
	/**
	 * JUnit supplies a new empty directory per test; each plug-in's data folder is created under
	 * it, so configs do not carry over between tests.
	 */
	@TempDir
	File plugins;
	/**
	 * This buffer holds the whole transcript for the test and is never reset.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Server server;

	@BeforeEach
	void startServer() {
		// Building the Server here re-routes the shared "Minecraft" logger to this test's buffer,
		// because its constructor removes earlier handlers.
		server = new Server(plugins, new PrintStream(output, true, StandardCharsets.UTF_8));
	}

	/**
	 * Starts the server with Vault and this part over the given config.yml, then runs the console
	 * lines and gives all that the console printed.
	 */
	private String run(String config, String... lines) throws Exception {
		// A null config leaves the plug-in to write its default config.yml; otherwise the plug-in
		// reads this text.
		if (config != null)
			write(config);
		// The economy and permission services must be registered before the plug-in enables,
		// because it disables itself if one is missing.
		server.loadVault(true, true);
		server.load();
		Console console = new Console(server);
		for (String line : lines)
			console.execute(line);
		return output.toString(StandardCharsets.UTF_8);
	}

	/**
	 * The parent folder may not exist yet, so it is created before writing.
	 */
	private void write(String config) throws Exception {
		File file = new File(plugins, "RepairSign/config.yml");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), config);
	}

	@Test
	void enablesWithVaultAndDisables() throws Exception {
		run(null);
		// The plug-ins are disabled explicitly so that the disable message is printed.
		server.getPluginManager().disablePlugins();
		String out = output.toString(StandardCharsets.UTF_8);
		// Log records print as "[LEVEL] message", so plug-in log lines start with "[INFO] ".
		assertTrue(out.startsWith("[INFO] RepairSign v1.0 enabled\n[INFO] RepairSign: Loaded Vault v1.2\n"), out);
		assertTrue(out.endsWith("[INFO] RepairSign v1.0 disabled\n"), out);
		assertTrue(Files.readString(new File(plugins, "RepairSign/config.yml").toPath()).contains("DIAMOND_BOOTS"));
	}

	@ParameterizedTest
	@CsvSource({ "none, Vault not loaded", "permission, No economy plugin detected", "economy, No permissions plugin detected" })
	void disablesItselfWithoutVaultOrAService(String services, String why) throws Exception {
		// The CSV names the one service Vault provides; "none" never loads Vault.
		if (!services.equals("none"))
			server.loadVault(services.equals("economy"), services.equals("permission"));
		server.load();
		String out = output.toString(StandardCharsets.UTF_8);
		assertTrue(out.contains(why) && out.contains("RepairSign v1.0 disabled"), out);
		assertFalse(server.getPluginManager().isPluginEnabled(server.getPluginManager().getPlugin("RepairSign")));
	}

	@Test
	void stationSignsAreRewritten() throws Exception {
		// Each sign text is padded and cut to four lines, leaving line one blank, the tag on line
		// two and the type on line three.
		String out = run(null, "join Steve", "grant Steve repairsign.place.repair", "grant Steve repairsign.place.salvage",
				"grant Steve repairsign.place.estimate",
				"sign Steve 1 2 3 |[repairsign]|armor repair|", "read 1 2 3",
				"sign Steve 4 5 6 |[RepairSign]|salvage value|", "read 4 5 6",
				"sign Steve 7 8 9 |[repairsign]|armor estimate|", "read 7 8 9",
				"sign Steve 0 0 0 |[repairsign]|salvage cost|", "read 0 0 0");
		// The read prints a blank first line, then the rewritten tag and the rewritten type,
		// "armor repair" becoming "Repair Armor".
		assertTrue(out.contains("[Steve] Repair Station created.\n[INFO] Repair Station created at: 1, 2, 3\n\n"
				+ "[RepairSign]\nRepair Armor\n"), out);
		assertTrue(out.contains("Salvage Station created at: 4, 5, 6\n\n[RepairSign]\nSalvage Value\n"), out);
		assertTrue(out.contains("[Steve] Repair Estimate Station created.\n\n[RepairSign]\nEstimate Armor\n"), out);
		// "salvage cost" is refused, and the read that follows fails.
		assertTrue(out.contains("[Steve] Error creating Repair Station, Check line 2\nCannot do \"read 0 0 0\""), out);
	}

	@Test
	void estimateStationPricesTheItemInHand() throws Exception {
		String out = run(null, "join Steve", "grant Steve repairsign.place.estimate", "grant Steve repairsign.use.estimate",
				"sign Steve 1 2 3 |[repairsign]|estimate|", "hold Steve DIAMOND_PICKAXE 390 DIG_SPEED 1 DURABILITY 9", "hit Steve 1 2 3",
				"hold Steve DIRT 0", "hit Steve 1 2 3", "hold Steve AIR 0", "hit Steve 1 2 3");
		// Worked price: 300 + 40 + 180 = 520. Damage 390 of 1561 is about 0.2498, shown as 0.25,
		// and 520 × 0.2498 ≈ 129.9 rounds to 130.
		assertTrue(out.contains("Diamond Pickaxe: \u00a7a300\n[Steve] \u00a77 + Efficiency 1: \u00a7a40\n"
				+ "[Steve] \u00a77 + Unbreaking 9: \u00a7a180\n[Steve] \u00a77SUBTOTAL: \u00a7a520\n"
				+ "[Steve] \u00a77 * Item damage scale: \u00a7a0.25\n[Steve] \u00a76TOTAL: 130\n"), out);
		assertTrue(out.endsWith("Invalid item, hold item in hand.\n[Steve] \u00a7aInvalid item, hold item in hand.\n"), out);
	}

	@Test
	void estimateArmorStationPricesEachWornPiece() throws Exception {
		String out = run(null, "join Steve", "grant Steve repairsign.place.estimate", "grant Steve repairsign.use.estimate",
				"sign Steve 1 2 3 |[repairsign]|estimate armor|", "wear Steve GOLD_HELMET 77", "wear Steve IRON_LEGGINGS 45",
				"hit Steve 1 2 3");
		// GOLD_HELMET damage 77 of 77 gives scale 1, so 200. IRON_LEGGINGS damage 45 of 225 gives
		// 0.2, so 35. The total is 235.
		assertTrue(out.endsWith("Estimate:\n[Steve] \u00a77Helmet: \u00a7a200\n[Steve] \u00a77Leggings: \u00a7a35\n[Steve] \u00a76TOTAL: 235\n"), out);
	}

	@Test
	void repairStationChargesAndRepairs() throws Exception {
		String out = run(null, "join Steve", "grant Steve repairsign.place.repair", "grant Steve repairsign.use.repair",
				"pay Steve 100", "sign Steve 1 2 3 |[repairsign]|repair|", "hold Steve IRON_SWORD 125", "hit Steve 1 2 3",
				"show Steve", "hold Steve DIAMOND_SWORD 1561", "hit Steve 1 2 3");
		// 50 × 0.5 = 25 is charged, leaving 75, which is too little for the fully damaged diamond
		// sword.
		assertTrue(out.contains("Item repaired at a cost of 25\nSteve balance 75.0\nSteve hand IRON_SWORD damage 0,"), out);
		assertTrue(out.endsWith("[Steve] You do not have enough money to repair this item.\n"), out);
	}

	@Test
	void repairArmorStationRepairsAllWornPieces() throws Exception {
		String out = run(null, "join Steve", "grant Steve repairsign.place.repair", "grant Steve repairsign.use.repair",
				"pay Steve 200", "sign Steve 1 2 3 |[repairsign]|repair armor|", "wear Steve IRON_CHESTPLATE 120",
				"wear Steve LEATHER_BOOTS 13", "hit Steve 1 2 3", "show Steve", "hit Steve 1 2 3");
		// The two pieces cost 100 + 4 = 104, so 200 becomes 96. The second click finds nothing
		// damaged.
		assertTrue(out.contains("Armor repaired at a cost of 104\nSteve balance 96.0\nSteve hand AIR damage 0, helmet null, "
				+ "chestplate IRON_CHESTPLATE damage 0, leggings null, boots LEATHER_BOOTS damage 0,"), out);
		assertTrue(out.endsWith("Armor at full health, nothing to repair.\n"), out);
	}

	@Test
	void salvageValueStationShowsThePayout() throws Exception {
		String out = run("MODIFIERS: {SALVAGE_MULTIPLIER: 2.5}\n", "join Steve", "grant Steve repairsign.place.salvage",
				"grant Steve repairsign.use.salvagevalue", "sign Steve 1 2 3 |[repairsign]|salvage value|",
				"hold Steve WOOD_SWORD 0 DAMAGE_ALL 1", "hit Steve 1 2 3");
		// Damage 0 gives durability scale 1, so (10 + 10) × 1 × 2.5 = 50.
		assertTrue(out.endsWith("Salvage Payout:\n[Steve] \u00a77Wooden Sword: \u00a7a10\n[Steve] \u00a77 + Sharpness 1: \u00a7a10\n"
				+ "[Steve] \u00a77SUBTOTAL: \u00a7a20\n[Steve] \u00a77 * Item durability scale: \u00a7a1\n"
				+ "[Steve] \u00a77 * Salvage multiplier: \u00a7a2.5\n[Steve] \u00a76TOTAL: 50\n"), out);
	}

	@Test
	void salvageStationPaysOnceTheBankCanGiveItsShare() throws Exception {
		String out = run("MODIFIERS: {PAYTO: {ENABLED: true}}\n", "join Steve", "grant Steve repairsign.place.salvage",
				"grant Steve repairsign.use.salvage", "sign Steve 1 2 3 |[repairsign]|salvage|", "hold Steve IRON_SWORD 50",
				"hit Steve 1 2 3", "pay Bank 10", "hit Steve 1 2 3", "show Steve", "show Bank");
		// The payout is 50 × 0.8 = 40. The empty Bank refuses first; after it is paid 10 it ends
		// at 6, having given 4.
		assertTrue(out.contains("[Steve] Bank account is broke, try again later.\n[Steve] \u00a76Item salvaged at 40\n"
				+ "Steve balance 40.0\nSteve hand AIR damage 0,"), out);
		assertTrue(out.endsWith("Bank balance 6.0\n"), out);
	}

	@Test
	void reloadPicksUpAChangedConfig() throws Exception {
		run(null, "join Steve", "grant Steve repairsign.reload", "grant Steve repairsign.place.estimate",
				"grant Steve repairsign.use.estimate", "sign Steve 1 2 3 |[repairsign]|estimate|", "hold Steve IRON_SWORD 125");
		// The config is replaced after enable; the new price of 100 appears only after "rs
		// reload".
		write("ITEM: {IRON_SWORD: {COST: 100, NAME: Iron Sword}}\n");
		Console console = new Console(server);
		console.execute("rs reload");
		console.execute("hit Steve 1 2 3");
		console.execute("Steve: rs reload");
		String out = output.toString(StandardCharsets.UTF_8);
		assertTrue(out.contains("[INFO] RepairSign reloaded\n[Steve] \u00a7aRepair Price Estimate:\n"
				+ "[Steve] \u00a77Iron Sword: \u00a7a100\n"), out);
		assertTrue(out.endsWith("[Steve] RepairSign reloaded\n[INFO] RepairSign reloaded\n"), out);
	}

	@Test
	void debugCommandsWhileDebugIsOn() throws Exception {
		// The hand sword ends at damage 125 and is copied into the inventory. The repair commands
		// reset the hand and boots to 0 at no cost, and the copy stays at 125.
		String out = run("MODIFIERS: {DEBUG: true}\n", "join Steve", "grant Steve repairsign.debug", "hold Steve IRON_SWORD 0",
				"wear Steve IRON_BOOTS 100", "Steve: rs damage", "Steve: rs dupe", "show Steve", "Steve: rs repair",
				"Steve: rs armor", "show Steve", "rs damage");
		assertTrue(out.contains("hand IRON_SWORD damage 125, helmet null, chestplate null, leggings null, boots IRON_BOOTS damage 100, "
				+ "inventory [IRON_SWORD damage 125]\n"), out);
		assertTrue(out.contains("[Steve] DEBUG: Armor Repaired\nSteve balance 0.0\nSteve hand IRON_SWORD damage 0, helmet null, "
				+ "chestplate null, leggings null, boots IRON_BOOTS damage 0, inventory [IRON_SWORD damage 125]\n"), out);
		assertTrue(out.endsWith("[INFO] RepairSign: Sorry only for in game players\n"), out);
	}

	@Test
	void refusesWithoutPermissionToPlaceOrUse() throws Exception {
		// Without the place node, the sign is refused and reading it fails. With it, using the
		// sign still needs repairsign.use.salvage.
		String out = run(null, "join Steve", "sign Steve 1 2 3 |[repairsign]|salvage|", "read 1 2 3",
				"grant Steve repairsign.place.salvage", "sign Steve 1 2 3 |[repairsign]|salvage|", "hold Steve IRON_SWORD 125",
				"hit Steve 1 2 3");
		assertTrue(out.contains("[Steve] You do not have permission to place a Salvage Station.\nCannot do \"read 1 2 3\""), out);
		assertTrue(out.endsWith("[Steve] You do not have permission to use a Salvage Station.\n"), out);
	}
}
