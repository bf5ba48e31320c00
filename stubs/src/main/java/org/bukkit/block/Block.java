package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Server;

/**
 * Stand-in for Bukkit's Block: a block placed in the stand-in server's world, with its state.
 */
public class Block {
	private final Server server;
	private final Location location;
	private final BlockState state;

	public Block(Server server, Location location, BlockState state) {
		this.server = server;
		this.location = location;
		this.state = state;
	}

	public BlockState getState() {
		return state;
	}

	public Location getLocation() {
		return location;
	}

	public boolean breakNaturally() {
		return server.removeBlock(location);
	}
}
