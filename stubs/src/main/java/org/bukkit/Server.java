package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.Vault;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit server, the host part and no more: it loads a plug-in from the
 * plugin.yml on the classpath, keeps the players and the blocks of one world, hands events to the
 * plug-ins' handlers and typed commands to their onCommand. Its console shows the messages to
 * players and the "Minecraft" logger. No game runs behind it.
 */
public class Server {
	public final PrintStream out;
	private final File pluginsFolder;
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, Block> blocks = new HashMap<>();
	private final Logger log = Logger.getLogger("Minecraft");

	public Server(File pluginsFolder, PrintStream out) {
		this.pluginsFolder = pluginsFolder;
		this.out = out;
		// The Minecraft logger is shared across the JVM; dropping old handlers stops an earlier
		// Server's stream from also getting records.
		for (Handler handler : log.getHandlers())
			log.removeHandler(handler);
		log.setUseParentHandlers(false);
		log.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	/**
	 * Loads Vault, with the in-memory economy and permissions services that are asked for.
	 */
	public void loadVault(boolean economy, boolean permission) {
		enable(new Vault(economy, permission), new PluginDescriptionFile(Map.of("name", "Vault", "version", "1.2")));
	}

	/**
	 * Loads the plug-in whose plugin.yml is on the classpath.
	 */
	public void load() throws ReflectiveOperationException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(loader.getResourceAsStream("plugin.yml")));
		enable((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance(), description);
	}

	private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
		plugin.init(this, description, new File(pluginsFolder, description.getName()));
		pluginManager.enablePlugin(plugin);
	}

	public Player getPlayer(String name) {
		return players.get(name);
	}

	public void join(String name) {
		Player player = new Player(name, out);
		players.put(name, player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	public Block getBlockAt(Location location) {
		// An empty spot gives null, unlike Bukkit, which always returns a block.
		return blocks.get(location.toString());
	}

	public boolean removeBlock(Location location) {
		return blocks.remove(location.toString()) != null;
	}

	/**
	 * The player places a sign and writes its four lines; unless the event is cancelled, the sign
	 * holds the lines that the handlers leave.
	 */
	public void placeSign(Player player, Location location, String[] lines) {
		Sign sign = new Sign();
		Block block = new Block(this, location, sign);
		blocks.put(location.toString(), block);
		SignChangeEvent event = new SignChangeEvent(block, player, lines);
		pluginManager.callEvent(event);
		if (!event.isCancelled())
			for (int i = 0; i < lines.length; i++)
				sign.setLine(i, event.getLine(i));
	}

	/**
	 * Runs a typed command line for an enabled plug-in whose command has that name or alias; the
	 * sender gets the usage when onCommand returns false.
	 */
	public void dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		String label = words[0];
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		for (JavaPlugin plugin : pluginManager.getPlugins())
			for (Map.Entry<String, Map<String, Object>> command : plugin.getDescription().getCommands().entrySet()) {
				Map<String, Object> properties = command.getValue();
				// Aliases match case-sensitively here; Bukkit lowercases the label first.
				if (pluginManager.isPluginEnabled(plugin) && (command.getKey().equalsIgnoreCase(label)
						|| ((List<?>) properties.getOrDefault("aliases", List.of())).contains(label))) {
					try {
						if (!plugin.onCommand(sender, new Command(command.getKey()), label, args))
							sender.sendMessage(String.valueOf(properties.get("usage")).replace("<command>", label));
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					return;
				}
			}
		sender.sendMessage("Unknown command: " + label);
	}
}
