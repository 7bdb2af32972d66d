/*
 * Edits the IP settings of one network interface, Ethernet ("eth") or Wi-Fi ("wlan"), and writes
 * them back through a NetworkConfiguration. The constructor gets that configuration from
 * NetworkConfigurationFactory and keeps a working IpConfiguration taken from it. setIpSettings and
 * setDhcpSettings change only that working copy, so saveNetworkConfiguration must follow to hand
 * it back and persist it. createStaticIpConf checks the address strings and builds the static
 * part, returning null instead of a partial result.
 */
package com.talnemex.bstb.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.net.newapi.NetworkUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.InetAddress;

public class EditNetworkSettings implements IEditNetworkSettings {

	private final static String TAG = "EditNetworkSettings";
	private final Context mContext;
	/**
	 * Null when the interface name is neither "eth" nor "wlan"; in that case getInterface reports
	 * "none" and saving returns false.
	 */
	private NetworkConfiguration mConfiguration = null;
	/**
	 * The working copy edited by the setters; it reaches the device only through
	 * saveNetworkConfiguration.
	 */
	private IpConfiguration mIpConfiguration = null;
	private static EditNetworkSettings mInstance = null;

	public EditNetworkSettings(Context context, String iface) {
		Log.i(TAG, ":Constructor for: "+iface);
		mContext = context;
		try {
			if (iface.equals("eth")) {
				mConfiguration = NetworkConfigurationFactory
						.createNetworkConfiguration(mContext,
								NetworkConfigurationFactory.TYPE_ETHERNET);
			} else if (iface.equals("wlan")) {
				mConfiguration = NetworkConfigurationFactory
						.createNetworkConfiguration(mContext,
								NetworkConfigurationFactory.TYPE_WIFI);
			}
			if (mConfiguration != null) {
				mIpConfiguration = mConfiguration.getIpConfiguration();
			} else {
				Log.e(TAG, "Could not find existing configuration for thid iface: "+iface);
				// An empty IpConfiguration is kept so the setters still have an object to edit.
				mIpConfiguration = new IpConfiguration();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, ":Constructor finished "+iface);
	}

	private static boolean checkIPv4(String ipAddress) {

		// Patterns.IP_ADDRESS matches dotted IPv4 text, so an empty string or a host name fails.
		return Patterns.IP_ADDRESS.matcher(ipAddress).matches();
	}

	public static StaticIpConfiguration createStaticIpConf(String ipAddr,
			String netmask, String gateway, String dns1, String dns2) {
		Inet4Address inetAddr = null;
		int networkPrefixLength = -1;
		StaticIpConfiguration staticIpConfiguration = new StaticIpConfiguration();

		
		// The gateway and the first DNS server are required, so an empty string for either returns
		// null before any parsing.
		if(!checkIPv4(ipAddr) || !checkIPv4(netmask) || !checkIPv4(gateway)|| !checkIPv4(dns1))
			return null; 	

		try {
			inetAddr = (Inet4Address) NetworkUtils.numericToInetAddress(ipAddr);
			Log.i(TAG, "setIpSettings:inetAddr:" + inetAddr);
		} catch (IllegalArgumentException | ClassCastException e) {
			e.printStackTrace();
		}
		networkPrefixLength = NetworkUtils
				.netmaskToPrefixLength((Inet4Address) NetworkUtils
						.numericToInetAddress(netmask));
		try {
			if (networkPrefixLength < 0 || networkPrefixLength > 32) {
				Log.e(TAG,
						"setIpSettings:networkPrefixLength:" + networkPrefixLength);
				return null;
			}

			// The LinkAddress(InetAddress, int) constructor is hidden, so it is reached via reflection
			Constructor<LinkAddress> ctor;
			ctor = LinkAddress.class.getConstructor(new Class[] { InetAddress.class,
					int.class });
			// Any failure in this block, including the reflective call, returns null.
			staticIpConfiguration.ipAddress = ctor.newInstance(new Object[] { inetAddr,
					networkPrefixLength });

			Log.i(TAG, "processIpSettings:ipAddress: "
					+ staticIpConfiguration.ipAddress.toString());

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (!TextUtils.isEmpty(gateway)) {
			try {
				staticIpConfiguration.gateway = (Inet4Address) NetworkUtils
						.numericToInetAddress(gateway);
			} catch (IllegalArgumentException | ClassCastException e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(dns1)) {
			try {
				staticIpConfiguration.dnsServers.add((Inet4Address) NetworkUtils
						.numericToInetAddress(dns1));
			} catch (IllegalArgumentException | ClassCastException e) {
				e.printStackTrace();
			}
		}
		// The second DNS server is optional, but if it is given it must pass the same IPv4 check
		// or the whole result is null. Nothing outside this method has been changed yet, so that
		// rejection leaves no side effects.
		if (!TextUtils.isEmpty(dns2)) {
			
			if(!checkIPv4(dns2))
				return null;
	
			try {
				staticIpConfiguration.dnsServers.add((Inet4Address) NetworkUtils
						.numericToInetAddress(dns2));
			} catch (IllegalArgumentException | ClassCastException e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, "createStaticIpConf:staticIpConfiguration:"
				+ staticIpConfiguration.toString());

		return staticIpConfiguration;

	}

	/**
	 * Keeps one shared editor. A call that names an interface other than the cached one's
	 * getInterface replaces it with a new object, which starts from that interface's current
	 * configuration.
	 */
	public static synchronized EditNetworkSettings instance(Context context,
			String iface) {
		Log.i(TAG, "EditNetworkSettingsHelper:instance");
		if (mInstance == null) {
			mInstance = new EditNetworkSettings(context, iface);
		} else if (!mInstance.getInterface().equals(iface)) {
			mInstance = new EditNetworkSettings(context, iface);
		}
		return mInstance;
	}

	private void setIpConfiguration() {
		mConfiguration.setIpConfiguration(mIpConfiguration);
	}

	@Override
	public String getInterface() {
		String iface = "none";
		try {
			int networkType = mConfiguration.getNetworkType();
			if (networkType == ConnectivityManager.TYPE_ETHERNET)
				iface = "eth";
			else if (networkType == ConnectivityManager.TYPE_WIFI)
				iface = "wlan";
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "getInterface: iface: " + iface);
		return iface;
	}

	@Override
	public boolean isNetworkAvailable() {
		return mConfiguration.isAvailable();
	}

	public void processIpSettingsTest() {
		try {
			mIpConfiguration.setIpAssignment(IpConfiguration.IpAssignment.STATIC);

			StaticIpConfiguration staticIpConfiguration = new StaticIpConfiguration();

			String ipAddr = "192.168.34.27";
			Inet4Address inetAddr = null;
			int networkPrefixLength = 22;
			try {
				inetAddr = (Inet4Address) NetworkUtils
						.numericToInetAddress(ipAddr);
				Log.i(TAG, "processIpSettings:inetAddr:" + inetAddr);
			} catch (IllegalArgumentException | ClassCastException e) {
				throw new RuntimeException(e);
			}

			try {
				Constructor<LinkAddress> ctor;
				ctor = LinkAddress.class.getConstructor(
						new Class[] { InetAddress.class, int.class });
				staticIpConfiguration.ipAddress = ctor
						.newInstance(new Object[] { inetAddr,
								networkPrefixLength });

				Log.i(TAG, "processIpSettings:ipAddress"
						+ staticIpConfiguration.ipAddress.toString());

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			try {
				String gateway = "192.168.32.1";
				staticIpConfiguration.gateway = (Inet4Address) NetworkUtils
						.numericToInetAddress(gateway);
			} catch (IllegalArgumentException | ClassCastException e) {
				throw new RuntimeException(e);
			}
			try {
				String dns = "192.168.32.253";
				staticIpConfiguration.dnsServers.add((Inet4Address) NetworkUtils
						.numericToInetAddress(dns));
			} catch (IllegalArgumentException | ClassCastException e) {
				throw new RuntimeException(e);
			}
			mIpConfiguration.setStaticIpConfiguration(staticIpConfiguration);
			Log.i(TAG, "processIpSettings:staticIpConfiguration:"
					+ mIpConfiguration.staticIpConfiguration.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean saveNetworkConfiguration() {
		boolean retVal = true;
		try {
			// The working copy is handed back first so that save writes the edited values; for
			// Wi-Fi this goes through WifiConfig.setIpConfiguration, which swallows its own
			// errors.
			setIpConfiguration();

			mConfiguration.save();
		} catch (Exception e) {
			e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

	@Override
	public boolean setDhcpSettings() {
		boolean retVal = true;
		try {
			mIpConfiguration.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
			// Clearing the static part keeps old addresses out of the saved DHCP configuration.
			mIpConfiguration.setStaticIpConfiguration(null);
		} catch (Exception e) {
			e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

	@Override
	public boolean setIpSettings(String assignment, String ipAddr,
			String netmask, String gateway, String dns1, String dns2) {
		Log.i(TAG, ":setIpSettings");
		boolean retVal = true;
		try {
			// Only the exact lowercase "static" selects a static address. Any other string,
			// including "STATIC", means DHCP, and a null assignment throws and yields false.
			IpConfiguration.IpAssignment ipAssignment = assignment.equals("static")?IpConfiguration.IpAssignment.STATIC:IpConfiguration.IpAssignment.DHCP;
			
			if(ipAssignment == IpConfiguration.IpAssignment.STATIC) {			
				// A rejected address leaves the edited configuration as it was.
				StaticIpConfiguration staticIpConfiguration = createStaticIpConf(ipAddr, netmask, gateway, dns1, dns2);
				if(staticIpConfiguration == null)
					return false;
				mIpConfiguration.setIpAssignment(ipAssignment);
				mIpConfiguration.setStaticIpConfiguration(staticIpConfiguration);
			} else {
				// The result of setDhcpSettings is ignored, so this branch returns true unless
				// something else throws.
				setDhcpSettings();
			}
		} catch (Exception e) {
			e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

}
