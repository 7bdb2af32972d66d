/*
 * Maps a ConnectivityManager network type to its NetworkConfiguration: Ethernet to EthernetConfig,
 * Wi-Fi to WifiConfig, and any other type to null, which EditNetworkSettings treats as having no
 * configuration.
 */
package com.talnemex.bstb.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkConfigurationFactory  {

	public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
	public static final int TYPE_ETHERNET = ConnectivityManager.TYPE_ETHERNET;

	private NetworkConfigurationFactory() {
	}

	public static NetworkConfiguration createNetworkConfiguration(Context context, int networkType) {
		switch (networkType) {
		case TYPE_ETHERNET:
			return new EthernetConfig(context);
		case TYPE_WIFI:
			return new WifiConfig(context);
		default:
			return null;
		}
	}
}
