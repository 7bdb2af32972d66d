/*
 * Provides NetworkConfiguration for Wi-Fi by holding the WifiConfiguration of the currently
 * connected network, fetched through WifiConfigHelper when the object is built. IP settings are
 * read from and written into that WifiConfiguration by reflection, and save hands the whole object
 * back through WifiConfigHelper. Here, available means that Wi-Fi is switched on.
 */
package com.talnemex.bstb.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.IpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiConfig implements NetworkConfiguration {

	private static final String TAG = "WifiConfig";

	private WifiManager mWifiManager;
	private WifiConfiguration mWifiConfiguration;

	WifiConfig(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mWifiManager.getConnectionInfo();
		// The id comes from the current connection, so the edited settings belong to that network.
		int networkId = info.getNetworkId();
		load(networkId);
	}

	public int getNetworkType() {
		return ConnectivityManager.TYPE_WIFI;
	}

	public WifiConfiguration getWifiConfiguration() {
		return mWifiConfiguration;
	}

	public void setIpConfiguration(IpConfiguration ipConfiguration) {
		try {
			// setIpConfiguration is hidden, so it is called via reflection
			Method setIpConfigurationMethod = WifiConfiguration.class.getMethod(
					"setIpConfiguration", ipConfiguration.getClass());
			setIpConfigurationMethod.invoke(mWifiConfiguration, ipConfiguration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setWifiConfiguration(WifiConfiguration wifiConfiguration) {
		this.mWifiConfiguration = wifiConfiguration;
	}

	public IpConfiguration getIpConfiguration() {
		try {
			Method getIpConfiguration = WifiConfiguration.class.getMethod("getIpConfiguration");
			return (IpConfiguration) getIpConfiguration.invoke(mWifiConfiguration);
		} catch (Exception e) {
			// Unlike the setter, this method rethrows a failure; the EditNetworkSettings
			// constructor catches it and leaves its working copy null.
			throw new RuntimeException(e);
		}
	}

	public DhcpInfo getDhcpInfo() {
		return mWifiManager.getDhcpInfo();
	}

	public boolean isAvailable() {
		// This is true whenever Wi-Fi is enabled, even with no network connected, so the helper's
		// wait can succeed before the device joins a network.
		return mWifiManager.isWifiEnabled();
	}

	public void load(int networkId) {
		Log.i(TAG, ":load(networkId = " + networkId + " )");
		mWifiConfiguration = WifiConfigHelper.getWifiConfiguration(mWifiManager, networkId);
		Log.i(TAG, mWifiConfiguration.toString());
	}

	public void save() {
		WifiConfigHelper.saveConfiguration(mWifiManager, mWifiConfiguration);
	}

	public void fromParcelable(Parcelable parcelable) {
		if (parcelable instanceof WifiConfiguration) {
			this.mWifiConfiguration = (WifiConfiguration) parcelable;
		} else {
			throw new IllegalArgumentException("Invalid parcelable");
		}
	}

	public Parcelable toParcelable() {
		return mWifiConfiguration;
	}
}
