package android.net.redbox;

import android.net.DhcpInfo;
import android.net.ethernet.EthernetDevInfo;

/**
 * Plain stand-in for the older box firmware's Ethernet manager (used below SDK 21 only), over the
 * firmware's ethernet service object: it keeps the configuration it is given, and the network
 * counts as available while the service exists.
 */
public class EthernetManager {
    private final Object mService;
    private EthernetDevInfo mConfiguration = new EthernetDevInfo();

    private EthernetManager(Object service) {
        mService = service;
    }

    public static EthernetManager instance(Object service) {
        return new EthernetManager(service);
    }

    public EthernetDevInfo getConfiguration() {
        return mConfiguration;
    }

    public void setConfiguration(EthernetDevInfo configuration) {
        mConfiguration = configuration;
    }

    public boolean isAvailable() {
        return mService != null;
    }

    public DhcpInfo getDhcpInfo() {
        return new DhcpInfo();
    }
}
