/*
 * Contract for editing one interface's IP settings; edits persist only after
 * saveNetworkConfiguration returns true.
 */
package com.talnemex.bstb.connectivity;

public interface IEditNetworkSettings {

	  boolean setDhcpSettings();
	  boolean setIpSettings(String assignment, String ipaddr,
				String netmask,
				String gateway, String dns1, String dns2);
	  boolean saveNetworkConfiguration();
	  boolean isNetworkAvailable();
	  String getInterface();
}
