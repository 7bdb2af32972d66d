package com.talnemex.bstb.connectivity.redbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ethernet.EthernetDevInfo;
import android.util.Log;
import android.util.Patterns;

import com.talnemex.bstb.connectivity.IEditNetworkSettings;

/**
 * Helper class to set network settings for
 * a given interface using the methods in
 * the EthernetConfig class.
 *
 * Basic usage:
 * EditNetworkSettings editor = new EditNetworkSettings(context,"eth");
 * editor.setIpSettings("static","192.168.69.9","255.255.255.0","192.168.69.1","192.168.69.1",null);
 */

public class EditNetworkSettings implements IEditNetworkSettings {
    private static final String TAG = "EditNetworkSettings";

    /**
     * Starts as a fresh EthernetDevInfo so setters never see null when construction fails;
     * replaced by the loaded configuration when one exists.
     */
    private EthernetDevInfo mNetworkInfo;
    private final Context mContext;
    private EthernetConfig mEthernetConfig = null;

    /**
     * 	Constructs this class.
     * @param context system context instance.
     * @param iface interface string; only "eth" is supported.
     */
    public EditNetworkSettings(Context context, String iface) {
        //set the default network info so null pointer is not thrown
        mNetworkInfo = new EthernetDevInfo();
        Log.i(TAG, ":Constructor for: "+iface);
        mContext = context;
        try {
            // Any other iface leaves mEthernetConfig null, so later calls that use it throw, or
            // fail through their catch blocks and return false or "none".
            if (iface.equals("eth")) {
                mEthernetConfig = new EthernetConfig(context);
            }
            // If EthernetConfig was created but its load failed, getIpConfiguration returns null
            // and the default info stays.
            if (mEthernetConfig != null && mEthernetConfig.getIpConfiguration() != null)
                mNetworkInfo = mEthernetConfig.getIpConfiguration();
            else Log.e(TAG, "Could not find existing configuration for thid iface: "+iface);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, ":Constructor finished "+iface);
    }

    /**
     * Helper method to check against RegEx to see if in IPv4 form.
     * @param addr IPv4 address
     * @return true if matches false otherwise.
     */
    private static boolean checkIPv4(String addr)
    {
        return Patterns.IP_ADDRESS.matcher(addr).matches();
    }

    /**
     * Sets the IP configuration data structure with
     * what was in passed in. Does not write the data to be
     * used and is temporary.
     */
    private void setIpConfiguration(){
                // Shares the same EthernetDevInfo object rather than a copy, so later edits to
                // mNetworkInfo are seen by the config until the next save.
                mEthernetConfig.setIpConfiguration(mNetworkInfo);

    }

    @Override
	public String getInterface(){
		String iface="none";
		try{
        // Get the network type.
            int network_type =  mEthernetConfig.getNetworkType();
            // In case is the Ethernet network type.
            if(network_type == ConnectivityManager.TYPE_ETHERNET)
                iface = "eth";
            // In case is the WIFI network type.
            else if(network_type == ConnectivityManager.TYPE_WIFI){
                // Never reached with EthernetConfig, whose getNetworkType always reports
                // TYPE_ETHERNET.
                iface = "wlan";
            }
		}
		catch(Exception e){
			e.printStackTrace();
		}
        Log.i(TAG,"getInterface: iface: "+iface);
		return iface;

	}

    /**
     * This method detects if the Ethernet network is
     * already connected and able to be used.
     * @return true if network is connected.
     */
    @Override
    public boolean isNetworkAvailable(){
        // Throws if construction did not create mEthernetConfig; isAvailable itself reports true
        // whenever the manager call fails.
        return mEthernetConfig.isAvailable();
    }
    /**
     * Public method to start the save sequence.
     * Returns true if the sequence is successful, false otherwise.
     */
    @Override
    public boolean saveNetworkConfiguration(){
        try {
            setIpConfiguration();
            // The stored object must be updated before save, since save writes whatever
            // EthernetConfig holds.
            mEthernetConfig.save();

            // EthernetConfig.save throws when the manager write fails.
            return true;
            }
        catch (Exception e){
            e.printStackTrace();
            }
        return false;
    }
    /**
     * Use this method to set the configuration for this interface to
     * DHCP. Will automatically get assigned an IP address, etc.
     * @return true on success otherwise false.
     */
    @Override
    public boolean setDhcpSettings(){
        try{
            // 1 = DHCP connect mode
            mNetworkInfo.setConnectMode(1);
                // Clears the static fields so a DHCP configuration carries no stale manual
                // addresses.
                mNetworkInfo.setIpAddress(null);
                mNetworkInfo.setGateWay(null);
                mNetworkInfo.setDnsAddr(null);
                mNetworkInfo.setNetMask(null);
            return saveNetworkConfiguration();

        }
        catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Public method for setting network information for the
     * selected interface
     * @param ip_state "static" for a manual configuration, anything else for DHCP
     * @param address IP address in IPv4 format
     * @param mask netmask in IPv4 format
     * @param gateway gateway IPv4 format
     * @param DNS IPv4 format
     * @param extraRoute extra route not used.
     * @return true if the addresses are valid and the configuration was saved.
     */
    @Override
    public boolean setIpSettings(String ip_state,
                                 String address,
                                 String mask,
                                 String gateway,
                                 String DNS,
                                 String extraRoute)
    {
        Log.i(TAG, ":setIpSettings");
        // Check first the IP address format validation.
        if(checkIPv4(address)){
            // All four addresses must be valid IPv4 even for DHCP, where they are then discarded;
            // a null argument throws here instead of returning false.
            if(checkIPv4(mask)){
                if(checkIPv4(gateway)){
                    if(checkIPv4(DNS)){
                        try {
                                // in case of static IP.
                                if(ip_state.equals("static")){
                                    // 0 = manual connect mode
                                    mNetworkInfo.setConnectMode(0);
                                    mNetworkInfo.setIpAddress(address);
                                    mNetworkInfo.setGateWay(gateway);
                                    mNetworkInfo.setDnsAddr(DNS);
                                    mNetworkInfo.setNetMask(mask);
                                }
                                // in case of DHCP.
                                else{
                                    // Redundant with setDhcpSettings, which sets mode 1 and saves
                                    // on its own; the save below then runs a second time.
                                    mNetworkInfo.setConnectMode(1);
                                    setDhcpSettings();
                                }
                            return saveNetworkConfiguration();
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }
}
