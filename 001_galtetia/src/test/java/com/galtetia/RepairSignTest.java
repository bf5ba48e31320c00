/*
 * Runs the RepairSign plug-in end to end inside an in-process Server. Each test builds a new
 * Server over a temporary plugins folder, loads Vault and then the plug-in through run, and feeds
 * Console lines that join players, grant nodes, pay accounts, place signs and click them. All that
 * the server logs or sends to players goes into one byte buffer. Each assertion therefore searches
 * the whole transcript with contains or endsWith. Amounts, rounding and colour codes are compared
 * as exact text.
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
	 * JUnit gives each test a new empty directory, and the server puts each plug-in's data folder
	 * inside it, so config files written by one test never reach another.
	 */
	@TempDir
	File plugins;
	/**
	 * The buffer is never cleared, so later assertions also see the enable messages and the output
	 * of earlier lines.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Server server;

	/**
	 * A new Server per test also points the global "Minecraft" logger at this test's buffer,
	 * because the Server constructor removes the logger's old handlers before adding its own.
	 */
	@BeforeEach
	void startServer() {
		server = new Server(plugins, new PrintStream(output, true, StandardCharsets.UTF_8));
	}

	/**
	 * Starts the server with Vault and this part over the given config.yml, then runs the console
	 * lines and gives all that the console printed.
	 */
	private String run(String config, String... lines) throws Exception {
		// With null, the plug-in writes its own default config.yml on enable; otherwise the
		// plug-in reads the YAML given here instead.
		if (config != null)
			write("RepairSign/config.yml", config);
		// Vault is enabled before the plug-in, since the plug-in looks up the economy and
		// permission services while it enables and disables itself when either is missing.
		server.loadVault(true, true);
		server.load();
		Console console = new Console(server);
		// A line that fails prints "Cannot do ..." instead of throwing, so the test carries on and
		// can assert on that message.
		for (String line : lines)
			console.execute(line);
		return output.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Parent directories are created first because the plug-in's folder does not exist before it
	 * is enabled; the file is returned so a caller can turn it into a URI.
	 */
	private File write(String path, String text) throws Exception {
		File file = new File(plugins, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	private String read(String path) throws Exception {
		return Files.readString(new File(plugins, path).toPath());
	}

	@Test
	void enablesWithVaultAndDisables() throws Exception {
		// Plug-ins are disabled explicitly so that the disable message is in the transcript.
		run(null);
		server.getPluginManager().disablePlugins();
		String out = output.toString(StandardCharsets.UTF_8);
		assertTrue(out.contains("[RepairSign] v1.1 enabled") && out.contains("Loaded Vault v1.2"), out);
		assertTrue(out.contains("[RepairSign] RepairSign v1.1 disabled"), out);
		// The default config written on first enable lists armour prices, including DIAMOND_BOOTS.
		assertTrue(read("RepairSign/config.yml").contains("DIAMOND_BOOTS"));
		// Enabling also writes a PluginMetrics config, whose opt-out setting must be false.
		assertTrue(read("PluginMetrics/config.yml").contains("opt-out: false"));
	}

	@ParameterizedTest
	@CsvSource({ "none, Vault not loaded", "permission, No economy plugin detected", "economy, No permissions plugin detected" })
	void disablesItselfWithoutVaultOrAService(String services, String why) throws Exception {
		// Each row names the only service that Vault offers: "permission" loads Vault without an
		// economy, so the plug-in reports the missing economy. "none" does not load Vault at all.
		if (!services.equals("none"))
			server.loadVault(services.equals("economy"), services.equals("permission"));
		server.load();
		String out = output.toString(StandardCharsets.UTF_8);
		assertTrue(out.contains(why) && out.contains("RepairSign v1.1 disabled"), out);
		assertFalse(server.getPluginManager().isPluginEnabled(server.getPluginManager().getPlugin("RepairSign")));
	}

	@Test
	void stationSignsAreRewrittenInTheirColours() throws Exception {
		// The Console pads "|[repairsign]|armor repair|" and cuts it to four lines: "",
		// "[repairsign]", "armor repair", "". The tag is therefore on the sign's second line, and
		// the first line read back is blank.
		String out = run(null, "join Steve", "grant Steve repairsign.place.repair", "grant Steve repairsign.place.salvage",
				"grant Steve repairsign.place.estimate",
				"sign Steve 1 2 3 |[repairsign]|armor repair|", "read 1 2 3",
				"sign Steve 4 5 6 |[RepairSign]|salvage cost|", "read 4 5 6",
				"sign Steve 7 8 9 |[repairsign]|armor estimate|", "read 7 8 9",
				"sign Steve 0 0 0 |[repairsign]|fix|", "read 0 0 0");
		// Read output expected here: a blank line, then the tag with one colour prefix, then the
		// station name with another. "armor repair" is rewritten as "Repair Armor", and the tag
		// matches in either case.
		assertTrue(out.contains("[Steve] Repair Station created.\n[INFO] [RepairSign] Repair Station created at: 1, 2, 3\n\n"
				+ "\u00a71[RepairSign]\n\u00a72Repair Armor\n"), out);
		assertTrue(out.contains("Salvage Station created at: 4, 5, 6\n\n\u00a71[RepairSign]\n\u00a72Salvage Value\n"), out);
		assertTrue(out.contains("[Steve] Repair Estimate Station created.\n\n\u00a71[RepairSign]\n\u00a72Estimate Armor\n"), out);
		// "fix" is not a station type, so placing the sign fails and the read that follows fails
		// as well.
		assertTrue(out.contains("[Steve] Error creating Repair Station, Check line 3\nCannot do \"read 0 0 0\""), out);
	}

	@Test
	void estimateStationPricesTheItemInHand() throws Exception {
		// DIRT and AIR are each held and clicked, and each gets the invalid-item reply.
		String out = run(null, "join Steve", "grant Steve repairsign.place.estimate", "grant Steve repairsign.use.estimate",
				"sign Steve 1 2 3 |[repairsign]|estimate|", "hold Steve IRON_SWORD 125 DAMAGE_ALL 2", "hit Steve 1 2 3",
				"hold Steve DIRT 0", "hit Steve 1 2 3", "hold Steve AIR 0", "hit Steve 1 2 3");
		// Worked price: IRON_SWORD damage 125 of 250 gives scale 0.5. Base 50 plus Sharpness 2 at
		// 40 is 90, and 90 × 0.5 = 45.
		assertTrue(out.contains("Iron Sword: \u00a7a50\n[Steve] DAMAGE_ALL\n[Steve] \u00a77 + Sharpness 2: \u00a7a40\n"
				+ "[Steve] \u00a77SUBTOTAL: \u00a7a90\n[Steve] \u00a77 * Item damage scale: \u00a7a0.5\n[Steve] \u00a76TOTAL: 45\n"), out);
		assertTrue(out.endsWith("Invalid item, hold item in hand.\n[Steve] \u00a7aInvalid item, hold item in hand.\n"), out);
	}

	@Test
	void estimateArmorStationPricesEachWornPiece() throws Exception {
		String out = run(null, "join Steve", "grant Steve repairsign.place.estimate", "grant Steve repairsign.use.estimate",
				"sign Steve 1 2 3 |[repairsign]|estimate armor|", "wear Steve IRON_CHESTPLATE 120", "wear Steve LEATHER_BOOTS 13",
				"hit Steve 1 2 3");
		// Chestplate damage 120 of 240 is 0.5, giving 100. Boots damage 13 of 65 is 0.2, giving 4.
		// The total is 104.
		assertTrue(out.endsWith("Estimate:\n[Steve] \u00a77Chestplate: \u00a7a100\n[Steve] \u00a77Boots: \u00a7a4\n[Steve] \u00a76TOTAL: 104\n"), out);
	}

	@Test
	void repairStationChargesAndRepairs() throws Exception {
		String out = run(null, "join Steve", "grant Steve repairsign.place.repair", "grant Steve repairsign.use.repair",
				"pay Steve 100", "sign Steve 1 2 3 |[repairsign]|repair|", "hold Steve IRON_SWORD 125", "hit Steve 1 2 3",
				"show Steve", "hold Steve DIAMOND_SWORD 1561", "hit Steve 1 2 3");
		// The repair costs 50 × 0.5 = 25, so the balance drops from 100 to 75 and damage resets to
		// 0. The fully damaged diamond sword then costs more than the 75 left.
		assertTrue(out.contains("Item repaired at a cost of 25\nSteve balance 75.0\nSteve hand IRON_SWORD damage 0,"), out);
		assertTrue(out.endsWith("[Steve] You do not have enough money to repair this item.\n"), out);
	}

	@Test
	void repairArmorStationRepairsAllWornPieces() throws Exception {
		String out = run(null, "join Steve", "grant Steve repairsign.place.repair", "grant Steve repairsign.use.repair",
				"pay Steve 200", "sign Steve 1 2 3 |[repairsign]|repair armor|", "wear Steve IRON_CHESTPLATE 120",
				"wear Steve LEATHER_BOOTS 13", "hit Steve 1 2 3", "show Steve", "hit Steve 1 2 3");
		// 104 is charged, so 200 becomes 96. The second click finds every worn piece at damage 0
		// and has nothing to repair.
		assertTrue(out.contains("Armor repaired at a cost of 104\nSteve balance 96.0\nSteve hand AIR damage 0, helmet null, "
				+ "chestplate IRON_CHESTPLATE damage 0, leggings null, boots LEATHER_BOOTS damage 0,"), out);
		assertTrue(out.endsWith("Armor at full health, nothing to repair.\n"), out);
	}

	@Test
	void salvageValueStationShowsThePayout() throws Exception {
		String out = run("MODIFIERS: {SALVAGE_MULTIPLIER: 0.5}\n", "join Steve", "grant Steve repairsign.place.salvage",
				"grant Steve repairsign.use.salvagevalue", "sign Steve 1 2 3 |[repairsign]|salvage value|",
				"hold Steve IRON_SWORD 50 DAMAGE_ALL 1", "hit Steve 1 2 3");
		// Durability scale is (250 − 50) / 250 = 0.8, and 70 × 0.8 × 0.5 = 28.
		assertTrue(out.endsWith("Salvage Payout:\n[Steve] \u00a77Iron Sword: \u00a7a50\n[Steve] \u00a77 + Sharpness 1: \u00a7a20\n"
				+ "[Steve] \u00a77SUBTOTAL: \u00a7a70\n[Steve] \u00a77 * Item durability scale: \u00a7a0.8\n"
				+ "[Steve] \u00a77 * Salvage multiplier: \u00a7a0.5\n[Steve] \u00a76TOTAL: 28\n"), out);
	}

	@Test
	void salvageStationPaysOnceTheBankCanGiveItsShare() throws Exception {
		String out = run("MODIFIERS: {PAYTO: {ENABLED: true}}\n", "join Steve", "grant Steve repairsign.place.salvage",
				"grant Steve repairsign.use.salvage", "sign Steve 1 2 3 |[repairsign]|salvage|", "hold Steve IRON_SWORD 50",
				"hit Steve 1 2 3", "pay Bank 10", "hit Steve 1 2 3", "show Steve", "show Bank");
		// The payout is 50 × 0.8 = 40. The bank starts at 0 and refuses; after it is paid 10 it
		// ends at 6, so 4 of the 40 came from it. The sold item leaves the hand as AIR.
		assertTrue(out.contains("[Steve] Bank account is broke, try again later.\n[Steve] \u00a76Item salvaged at 40\n"
				+ "Steve balance 40.0\nSteve hand AIR damage 0,"), out);
		assertTrue(out.endsWith("Bank balance 6.0\n"), out);
	}

	@Test
	void creativePlayersAreTurnedAway() throws Exception {
		String out = run(null, "join Steve", "grant Steve repairsign.place.estimate", "grant Steve repairsign.use.estimate",
				"sign Steve 1 2 3 |[repairsign]|estimate|", "hold Steve IRON_SWORD 125", "mode Steve CREATIVE", "hit Steve 1 2 3");
		// Game mode is checked after the player holds a valid item, so refusal comes from the mode
		// alone.
		assertTrue(out.endsWith("[Steve] Repairs are disabled for Creative users\n"), out);
	}

	@Test
	void updateCheckTellsOfANewerVersion() throws Exception {
		// The feed lists v1.2 and v1.0. Only 1.2 is newer than the running 1.1, so its link is the
		// one reported.
		File feed = write("files.rss", "<rss><channel>\n<item>\n<title>RepairSign v1.2</title>\n<link>http://localhost/rs</link>\n"
				+ "</item>\n<item>\n<title>RepairSign v1.0</title>\n<link>http://localhost/old</link>\n</item>\n</channel></rss>");
		// The plug-in takes the feed location from this system property. It is cleared in finally
		// because system properties outlive the test.
		System.setProperty("repairsign.updateRSS", feed.toURI().toString());
		try {
			// The node is granted before the join, because the in-game notice is sent when the
			// player joins.
			String out = run("MODIFIERS: {Update-Check: true}\n", "grant Steve repairsign.update", "join Steve");
			assertTrue(out.contains("[RepairSign] A new Version is available: 1.2\n[INFO] [RepairSign] Get it from: http://localhost/rs"), out);
			assertTrue(out.endsWith("[Steve] \u00a75[RepairSign]\u00a7b A new Version is available: 1.2\n"
					+ "[Steve] \u00a75[RepairSign]\u00a7b Get it from: http://localhost/rs\n"), out);
		} finally {
			System.clearProperty("repairsign.updateRSS");
		}
	}

	@Test
	void colorCommandSetsTheNextSignsColour() throws Exception {
		String out = run(null, "join Steve", "join Bob", "grant Steve repairsign.color", "grant Steve repairsign.place.estimate",
				"Steve: rs color 1 RED", "Steve: rs color 3 RED", "Bob: rs color 2 RED",
				"sign Steve 1 2 3 |[repairsign]|estimate|", "read 1 2 3");
		// "3" is rejected as a line number. Bob lacks repairsign.color, so he is refused and then
		// gets the usage, which the Server sends when onCommand returns false, with <command>
		// replaced by the label.
		assertTrue(out.contains("[Steve] Please pick a line, 1 or 2\n[Bob] You do not have permission to change the color\n"
				+ "[Bob] /rs reload | /rs color <1|2> <colour>\n"), out);
		assertTrue(out.endsWith("\u00a7c[RepairSign]\n\u00a72Estimate\n\n"), out);
		// The chosen colour is saved to config.yml, not only applied to the next sign.
		assertTrue(read("RepairSign/config.yml").contains("COLOR_1: RED"));
	}

	@Test
	void reloadPicksUpAChangedConfig() throws Exception {
		run(null, "join Steve", "grant Steve repairsign.reload", "grant Steve repairsign.place.estimate",
				"grant Steve repairsign.use.estimate", "sign Steve 1 2 3 |[repairsign]|estimate|", "hold Steve IRON_SWORD 125");
		// The config is overwritten after enable, so only "rs reload" makes the new price of 100
		// visible to the estimate.
		write("RepairSign/config.yml", "ITEM: {IRON_SWORD: {COST: 100, NAME: Iron Sword}}\n");
		Console console = new Console(server);
		console.execute("rs reload");
		console.execute("hit Steve 1 2 3");
		// A player's reload answers the player and also writes a log line.
		console.execute("Steve: rs reload");
		String out = output.toString(StandardCharsets.UTF_8);
		assertTrue(out.contains("[INFO] [RepairSign] RepairSign reloaded\n[Steve] \u00a7aRepair Price Estimate:\n"
				+ "[Steve] \u00a77Iron Sword: \u00a7a100\n"), out);
		assertTrue(out.endsWith("[Steve] RepairSign reloaded\n[INFO] [RepairSign] RepairSign reloaded\n"), out);
	}

	@Test
	void debugCommandsWhileDebugIsOn() throws Exception {
		// "rs damage" leaves the hand sword at 125 of 250 and "rs dupe" copies it into the
		// inventory. "rs repair" and "rs armor" reset the hand and boots to 0 without charging,
		// and the inventory copy keeps 125. From the console, "rs damage" is refused.
		String out = run("MODIFIERS: {DEBUG: true}\n", "join Steve", "grant Steve repairsign.debug", "hold Steve IRON_SWORD 0",
				"wear Steve IRON_BOOTS 100", "Steve: rs damage", "Steve: rs dupe", "show Steve", "Steve: rs repair",
				"Steve: rs armor", "show Steve", "rs damage");
		assertTrue(out.contains("hand IRON_SWORD damage 125, helmet null, chestplate null, leggings null, boots IRON_BOOTS damage 100, "
				+ "inventory [IRON_SWORD damage 125]\n"), out);
		assertTrue(out.contains("[Steve] DEBUG: Armor Repaired\nSteve balance 0.0\nSteve hand IRON_SWORD damage 0, helmet null, "
				+ "chestplate null, leggings null, boots IRON_BOOTS damage 0, inventory [IRON_SWORD damage 125]\n"), out);
		assertTrue(out.endsWith("[RepairSign] RepairSign: Sorry only for in game players\n"), out);
	}

	@Test
	void refusesWithoutPermissionToPlaceOrUse() throws Exception {
		// Without repairsign.place.repair, placing is refused and the read fails. After the grant
		// the sign is placed, but using it also needs repairsign.use.repair.
		String out = run(null, "join Steve", "sign Steve 1 2 3 |[repairsign]|repair|", "read 1 2 3",
				"grant Steve repairsign.place.repair", "sign Steve 1 2 3 |[repairsign]|repair|", "hold Steve IRON_SWORD 125",
				"hit Steve 1 2 3");
		assertTrue(out.contains("[Steve] You do not have permission to place a Repair Station.\nCannot do \"read 1 2 3\""), out);
		assertTrue(out.endsWith("[Steve] You do not have permission to use a Repair Station.\n"), out);
	}

	@Test
	void enchantmentModifierFallsBackToDefault() throws Exception {
		// The IRON entry of 0 gives way to DEFAULT 1.5: the unmodified Sharpness 2 price of 40 ×
		// 1.5 = 60.
		String out = run("MODIFIERS: {ENCHANTMENT_MATERIAL_MODIFIERS: {IRON: 0, DEFAULT: 1.5}}\n", "join Steve",
				"grant Steve repairsign.place.estimate", "grant Steve repairsign.use.estimate",
				"sign Steve 1 2 3 |[repairsign]|estimate|", "hold Steve IRON_SWORD 125 DAMAGE_ALL 2", "hit Steve 1 2 3");
		assertTrue(out.contains(" + Sharpness 2: \u00a7a60\n"), out);
	}

	@Test
	void repairPaysTheBankItsShare() throws Exception {
		String out = run("MODIFIERS: {PAYTO: {ENABLED: true}}\n", "join Steve", "grant Steve repairsign.place.repair",
				"grant Steve repairsign.use.repair", "pay Steve 100", "sign Steve 1 2 3 |[repairsign]|repair|",
				"hold Steve IRON_SWORD 125", "hit Steve 1 2 3", "show Steve", "show Bank");
		// Steve pays 25, and the Bank account receives 2.5 of it.
		assertTrue(out.contains("Steve balance 75.0\n") && out.endsWith("Bank balance 2.5\n"), out);
	}
}
