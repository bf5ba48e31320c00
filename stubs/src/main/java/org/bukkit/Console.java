package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The stand-in server's console: it starts a Server with Vault and the part on the classpath, acts
 * on lines from standard input until "stop" or their end, and then disables the plug-ins.
 * <pre>
 *   join NAME                                   a player joins
 *   grant NAME NODE                             the permissions service grants NODE to NAME
 *   pay NAME AMOUNT                             the economy pays AMOUNT into account NAME
 *   hold NAME MATERIAL DAMAGE [ENCH LEVEL]...   that item goes into NAME's hand
 *   wear NAME MATERIAL DAMAGE [ENCH LEVEL]...   that armour goes into the slot its name ends with
 *   mode NAME SURVIVAL|CREATIVE                 sets NAME's game mode
 *   sign NAME X Y Z L0|L1|L2|L3                 NAME places a sign at X Y Z and writes those lines
 *   hit NAME X Y Z                              NAME left-clicks the block at X Y Z
 *   show NAME                                   account NAME's balance and a player's items
 *   read X Y Z                                  the four lines of the sign at X Y Z
 *   NAME: LABEL ARGS...                         NAME types /LABEL ARGS
 *   anything else                               a console command, such as: rs reload
 * </pre>
 */
public class Console {
	private final Server server;

	public Console(Server server) {
		this.server = server;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("plugins"), System.out);
		server.loadVault(true, true);
		server.load();
		Console console = new Console(server);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine())
			console.execute(line);
		server.getPluginManager().disablePlugins();
	}

	/**
	 * Acts on one line; one that it cannot act on prints why.
	 */
	public void execute(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			switch (words[0]) {
			case "join" -> server.join(words[1]);
			case "grant" -> service(Permission.class).grant(words[1], words[2]);
			case "pay" -> service(Economy.class).depositPlayer(words[1], Double.parseDouble(words[2]));
			case "hold" -> player(words[1]).setItemInHand(item(words));
			case "wear" -> player(words[1]).getInventory().wear(item(words));
			case "mode" -> player(words[1]).setGameMode(GameMode.valueOf(words[2]));
			// Limit 6 keeps spaces within lines: "|a|b c|", padded with "|||" and cut to four,
			// gives "", "a", "b c", "".
			case "sign" -> server.placeSign(player(words[1]), location(words, 2),
					Arrays.copyOf((line.trim().split("\\s+", 6)[5] + "|||").split("\\|", -1), 4));
			case "hit" -> server.getPluginManager().callEvent(
					new PlayerInteractEvent(player(words[1]), Action.LEFT_CLICK_BLOCK, block(words, 2)));
			case "show" -> show(words[1]);
			case "read" -> {
				Sign sign = (Sign) block(words, 1).getState();
				for (int i = 0; i < 4; i++)
					server.out.println(sign.getLine(i));
			}
			default -> {
				if (words[0].endsWith(":"))
					server.dispatchCommand(player(words[0].substring(0, words[0].length() - 1)), line.substring(line.indexOf(':') + 1));
				else
					server.dispatchCommand(server.out::println, line);
			}
			}
		} catch (RuntimeException e) {
			// Bad input of any kind is printed here instead of ending the run; the tests assert on
			// this text.
			server.out.println("Cannot do \"" + line + "\": " + e);
		}
	}

	private void show(String name) {
		server.out.println(name + " balance " + service(Economy.class).getBalance(name));
		Player player = server.getPlayer(name);
		if (player != null)
			server.out.println(name + " hand " + player.getItemInHand() + ", " + player.getInventory());
	}

	private Player player(String name) {
		Player player = server.getPlayer(name);
		if (player == null)
			throw new IllegalArgumentException(name + " has not joined");
		return player;
	}

	private static Location location(String[] words, int from) {
		return new Location(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
	}

	private Block block(String[] words, int from) {
		Block block = server.getBlockAt(location(words, from));
		if (block == null)
			throw new IllegalArgumentException("no block at " + location(words, from));
		return block;
	}

	private static ItemStack item(String[] words) {
		ItemStack item = new ItemStack(Material.valueOf(words[2]));
		item.setDurability(Short.parseShort(words[3]));
		for (int i = 4; i < words.length; i += 2)
			item.addUnsafeEnchantment(new Enchantment(words[i]), Integer.parseInt(words[i + 1]));
		return item;
	}

	private <T> T service(Class<T> service) {
		RegisteredServiceProvider<T> registration = server.getServicesManager().getRegistration(service);
		if (registration == null)
			throw new IllegalArgumentException("no " + service.getSimpleName() + " service");
		return registration.getProvider();
	}
}
