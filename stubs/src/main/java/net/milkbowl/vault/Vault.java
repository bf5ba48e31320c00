package net.milkbowl.vault;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Vault plug-in: when enabled it registers an in-memory Economy and Permission as
 * the server's services; either can be left out.
 */
public class Vault extends JavaPlugin {
	private final boolean economy, permission;

	public Vault(boolean economy, boolean permission) {
		this.economy = economy;
		this.permission = permission;
	}

	@Override
	public void onEnable() {
		// Real Vault only wraps other plug-ins' economies.
		if (economy)
			getServer().getServicesManager().register(Economy.class, new Economy());
		if (permission)
			getServer().getServicesManager().register(Permission.class, new Permission());
	}
}
