package org.bukkit;

/**
 * Stand-in for Bukkit's ChatColor: the colours that the plug-in writes, each printing as the
 * section sign and its code.
 */
public enum ChatColor {
	/**
	 * Only five of Bukkit's colours.
	 */
	DARK_PURPLE('5'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
