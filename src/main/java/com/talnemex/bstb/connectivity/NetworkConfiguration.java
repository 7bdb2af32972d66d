/*
 * Common view of one network type's configuration: an editable IpConfiguration, live status and
 * DHCP data, a save step, and Parcelable conversion.
 */
package com.talnemex.bstb.connectivity;

import android.net.DhcpInfo;
import android.net.IpConfiguration;
import android.os.Parcelable;

public interface NetworkConfiguration {

	void setIpConfiguration(IpConfiguration ipConfiguration);
	IpConfiguration getIpConfiguration();
	DhcpInfo getDhcpInfo();
	boolean isAvailable();
    void save();
	int getNetworkType();
	Parcelable toParcelable();
	void fromParcelable(Parcelable parcel);
}
