package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Vault's Economy: balances by account name, kept in memory. An unknown account holds
 * 0 and exists once it is created or paid into.
 */
public class Economy {
	private final Map<String, Double> balances = new HashMap<>();

	public boolean hasAccount(String name) {
		return balances.containsKey(name);
	}

	public boolean createPlayerAccount(String name) {
		return balances.putIfAbsent(name, 0.0) == null;
	}

	public double getBalance(String name) {
		return balances.getOrDefault(name, 0.0);
	}

	public boolean has(String name, double amount) {
		return getBalance(name) >= amount;
	}

	public void depositPlayer(String name, double amount) {
		balances.merge(name, amount, Double::sum);
	}

	public void withdrawPlayer(String name, double amount) {
		balances.merge(name, -amount, Double::sum);
	}
}
