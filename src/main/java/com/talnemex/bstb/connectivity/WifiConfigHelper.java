package com.talnemex.bstb.connectivity;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Reads and writes saved Wi-Fi network configurations through WifiManager.
 */
public class WifiConfigHelper {
	/**
	 * Returns the saved network with this id, or null when there is none.
	 */
	public static WifiConfiguration getWifiConfiguration(WifiManager wifiManager, int networkId) {
		// getConfiguredNetworks can return null, for example while Wi-Fi is off. That case is
		// treated as no networks.
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		if (networks != null) {
			for (WifiConfiguration network : networks) {
				if (network.networkId == networkId) {
					return network;
				}
			}
		}
		return null;
	}

	/**
	 * Writes the edited network back; throws when WifiManager refuses it.
	 */
	public static void saveConfiguration(WifiManager wifiManager, WifiConfiguration configuration) {
		// updateNetwork returns -1 when it refuses. Nothing is persisted in that case.
		if (wifiManager.updateNetwork(configuration) == -1) {
			throw new IllegalStateException("Network " + configuration.networkId + " was not updated");
		}
		wifiManager.saveConfiguration();
	}
}
