package com.talnemex.bstb.connectivity.redbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.ethernet.EthernetDevInfo;
import android.net.redbox.EthernetManager;
import android.util.Log;

/**
 * Simple class to represent the saved (not dynamic) configuration
 * data for the ethernet connection on the device.
 *
 */
public class EthernetConfig {
    private static final String TAG = "EthernetConfig";
    EthernetDevInfo mNetworkInfo;
    private EthernetManager mEthernetManager;

    /**
     * Package-private; EditNetworkSettings creates it. Any failure is logged and leaves the
     * manager or configuration null.
     */
    EthernetConfig(Context context) {
        Log.i(TAG, "Constructor");
        try {
            String ethernetService = null;
            try {
                // Looks the constant up by reflection because the public Context class has no such
                // field on all builds; on failure the service name stays null.
                ethernetService = (String) Context.class.getField("ETHERNET_SERVICE").get(null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            mEthernetManager = EthernetManager.instance(context.getSystemService(ethernetService));
            // load the configuration dynamically.
            load();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "Constructor finished");
    }

    /**
     * Gets the information about an active DHCP lease.
     * @return the DHCP information from the ethernet manager.
     */
    public DhcpInfo getDhcpInfo(){
        Log.i(TAG, "EthernetConfig:getDhcpInfo");
        return mEthernetManager.getDhcpInfo();
    }

    /**
     * This method will return the IP configuration data.
     * @return IP configuration data.
     */
    public EthernetDevInfo getIpConfiguration(){
        Log.i(TAG, "EthernetConfig:getIpConfiguration");
        // May be null if load failed, and is the same object the caller will modify.
        return mNetworkInfo;
    }
    /**
     * Get the network type abstraction class int.
     * @return the network type described by the ConnectivityManager class.
     */
    public int getNetworkType(){
        // Fixed value; this class only handles Ethernet.
        return ConnectivityManager.TYPE_ETHERNET;
    }
    /**
     * Indicates if the network is available.
     * @return true if available false if not.
     */
    public boolean isAvailable(){
        try{
            // Catches Throwable, including a NullPointerException from a missing manager, and
            // reports the network as available then.
            return mEthernetManager.isAvailable();
        }
        catch(Throwable err){
        // return true just in case it is not but no way
            // to check.
            return true;
        }
    }

    /**
     * Load network configuration data
     */
    public void load(){
        Log.i(TAG, "EthernetConfig:loadIpConfiguration");
        try{
        // On failure mNetworkInfo keeps its previous value, null on first load.
        mNetworkInfo = mEthernetManager.getConfiguration();
        }
        catch(Throwable err){
            // best effort; failures are ignored.
        }
    }
    /**
     * This method writes the configuration to the ethernet manager.
     */
    public void save(){
        Log.i(TAG, "EthernetConfig:saveIpConfiguration");
        try{
            mEthernetManager.setConfiguration(mNetworkInfo);
        }
        catch(Throwable err){
            // Rethrown, including a null manager, so the caller can tell the write failed.
            throw new RuntimeException(err);
        }
    }
    /**
     * This method simply sets the structure in the class
     * without writing the data to any underlying data structures.
     * @param data data to use in setting
     */
    public void setIpConfiguration(EthernetDevInfo data){
        Log.i(TAG, "EthernetConfig:setIpConfiguration");
        // Stores the reference only; nothing is applied until save.
        mNetworkInfo = data;
    }

}
