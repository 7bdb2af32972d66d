/*
 * Provides NetworkConfiguration for Ethernet through the platform EthernetManager, keeping a local
 * IpConfiguration that load fills from the manager and save writes back. Edits go to that local
 * object through setIpConfiguration, so nothing changes on the device until save is called.
 * Failures in most calls are swallowed, but save rethrows so callers can see a failed write.
 */
package com.talnemex.bstb.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.EthernetManager;
import android.net.IEthernetListenManager;
import android.net.IpConfiguration;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Field;

public class EthernetConfig implements NetworkConfiguration, IEthernetListenManager {

	private static final String TAG = "EthernetConfig";

	private EthernetManager mEthernetManager;
	private IpConfiguration mIpConfiguration;

	EthernetConfig(Context context) {
		Log.i(TAG, "Constructor");
		// If the reflective lookup throws, both the manager and mIpConfiguration stay null. If
		// load fails, the new empty IpConfiguration is kept.
		try {
			// Context.ETHERNET_SERVICE is hidden, so it is read via reflection
			Field serviceNameField = Context.class.getField("ETHERNET_SERVICE");
			mEthernetManager = (EthernetManager)context.getSystemService((String) serviceNameField.get(null));
			mIpConfiguration = new IpConfiguration();
			load();
		} catch(Throwable e) {
			e.printStackTrace();
		}
		Log.i(TAG, "Constructor finished");
	}

	public void addListener(EthernetManager.Listener listener) {
		Log.i(TAG, "EthernetConfig:addListener");
		try {
			mEthernetManager.addListener(listener);
		} catch(Throwable e) {	}
	}

	public void removeListener(EthernetManager.Listener listener) {
		Log.i(TAG, "EthernetConfig:removeListener");
		try {
			mEthernetManager.removeListener(listener);
		} catch(Throwable e) {	}
	}

	public void setIpConfiguration(IpConfiguration ipConfiguration) {
		Log.i(TAG, "EthernetConfig:setIpConfiguration");
		this.mIpConfiguration = ipConfiguration;
	}

	public IpConfiguration getIpConfiguration() {
		Log.i(TAG, "EthernetConfig:getIpConfiguration");
		return mIpConfiguration;
	}

	public DhcpInfo getDhcpInfo() {
		Log.i(TAG, "EthernetConfig:getDhcpInfo");
		return mEthernetManager.getDhcpInfo();
	}

	public boolean isAvailable() {
		Log.i(TAG, "EthernetConfig:isEthernetAvailable");
		try {
			return mEthernetManager.isAvailable();
		} catch(Throwable e) { return true; }
	}

	public void load() {
		Log.i(TAG, "EthernetConfig:loadIpConfiguration");
		try {
			mIpConfiguration = mEthernetManager.getConfiguration();
		} catch(Throwable e) {	}
	}

	/**
	 * A failed write is rethrown, so EditNetworkSettings.saveNetworkConfiguration reports it.
	 */
	public void save() {
		Log.i(TAG, "EthernetConfig:saveIpConfiguration");
		try {
			mEthernetManager.setConfiguration(mIpConfiguration);
		} catch(Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public int getNetworkType() {
		return ConnectivityManager.TYPE_ETHERNET;
	}

	public String getIpAssignment() {
		String ipAssignment = "dhcp";
		try {
			// Reads the manager's stored configuration, not the local edited copy, so unsaved
			// edits do not show here; any failure reports "dhcp".
			if (mEthernetManager.getConfiguration().getIpAssignment() == IpConfiguration.IpAssignment.STATIC)
				ipAssignment = "static";
		} catch(Throwable e) {	}
		return ipAssignment;
	}

	public void fromParcelable(Parcelable parcelable) {
		// Accepts only an IpConfiguration, and replaces the local copy without saving it.
		if (parcelable instanceof IpConfiguration) {
			this.mIpConfiguration = (IpConfiguration) parcelable;
		} else {
			throw new IllegalArgumentException("Invalid parcelable");
		}

	}

	public Parcelable toParcelable() {
		return mIpConfiguration;
	}
}
