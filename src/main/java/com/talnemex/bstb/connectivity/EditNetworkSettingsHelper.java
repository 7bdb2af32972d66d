/*
 * Chooses an IEditNetworkSettings implementation by Android version and drives it on behalf of
 * native code. Each set call edits the settings and then saves them, and the outcome is reported
 * through one of two native callbacks. A successful save is not reported at once: a background
 * thread first waits for the network to become available. instance caches one helper per interface
 * name.
 */
package com.talnemex.bstb.connectivity;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class EditNetworkSettingsHelper {

	private final static String TAG = "EditNetworkSettingsHelp";

	private IEditNetworkSettings mEditSettings = null;
	public long handle = 0;
	private static EditNetworkSettingsHelper mInstance = null;

	public EditNetworkSettingsHelper(Context context, String iface) {
		try {
			// Lollipop and newer use the IpConfiguration-based editor in this package; older
			// releases use the redbox class.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mEditSettings = new com.talnemex.bstb.connectivity.EditNetworkSettings(context, iface);
			} else {
				mEditSettings = new com.talnemex.bstb.connectivity.redbox.EditNetworkSettings(context, iface);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized EditNetworkSettingsHelper instance(
			Context context, String iface) {
		Log.i(TAG, "EditNetworkSettingsHelper:instance");
		if (mInstance == null) {
			mInstance = new EditNetworkSettingsHelper(context, iface);
		} else if (!mInstance.getInterface().equals(iface))
			mInstance = new EditNetworkSettingsHelper(context, iface);
		return mInstance;
	}

	public String getInterface() {
		return mEditSettings.getInterface();
	}

	private final static int waitingEthernetEnabled = 3000;

	private final native void onSaveIpSettingsSuccess();

	private final native void onSaveIpSettingsFailed();

	private void checkNetworkEnabled() {
		// Polls every 200 ms for up to waitingEthernetEnabled (3000 ms), about 15 checks. The
		// first check that sees the network reports success and ends the thread; otherwise failure
		// is reported after the loop or after an exception.
		new Thread(new Runnable() {
			public void run() {
				try {
					final long startMillis = System.currentTimeMillis();
					do {
						Thread.sleep(200);
						// get pluged
						if (mEditSettings.isNetworkAvailable()) {
							onSaveIpSettingsSuccess();
							return;
						}
					} while (System.currentTimeMillis() - startMillis < waitingEthernetEnabled);
				} catch (Exception e) {
					e.printStackTrace();
				}
				onSaveIpSettingsFailed();
			}
		}).start();
	}

	public void saveNetworkConfiguration() {
		try {
			// A false return or an exception from the edit layer goes straight to the failure
			// callback without starting the wait.
			if (mEditSettings.saveNetworkConfiguration()) {
				checkNetworkEnabled();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		onSaveIpSettingsFailed();
	}

	public void setDhcpSettings() {

		try {
			if (mEditSettings.setDhcpSettings()) {
				saveNetworkConfiguration();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		onSaveIpSettingsFailed();
	}

	public void setIpSettings(String assignment, String ipaddr,
			String netmask,
			String gateway, String dns1, String dns2) {
		try {
			// Only a successful edit is saved; a rejected address reports failure and saves
			// nothing.
			if(mEditSettings.setIpSettings(assignment, ipaddr, netmask, gateway, dns1, dns2)) {
				saveNetworkConfiguration();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		onSaveIpSettingsFailed();
	}
}
