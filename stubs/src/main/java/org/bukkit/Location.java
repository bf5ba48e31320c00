package org.bukkit;

/**
 * Stand-in for Bukkit's Location: the position of a block in the stand-in server's one world.
 */
public class Location {
	/**
	 * Integers and no world, unlike Bukkit.
	 */
	private final int x, y, z;

	public Location(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getBlockX() {
		return x;
	}

	public int getBlockY() {
		return y;
	}

	public int getBlockZ() {
		return z;
	}

	@Override
	public String toString() {
		return x + " " + y + " " + z;
	}
}
