/*
 * Connects the native BSTB library to Android networking: native code calls connectWiFi,
 * connectEthernet and startNetworkScan, and outcomes come back through the native callback
 * methods. A receiver registered in the constructor forwards scan results and supplicant errors.
 * Each connection attempt sets waiting flags, polls the connectivity state every second on one
 * Timer and arms a second Timer that reports failure after a timeout. Every success and failure
 * path first calls cancelWaitingForConnection, which clears both flags and both timers, so each
 * attempt reports at most one outcome. stop unregisters the receiver and zeroes handle.
 */
package com.talnemex.bstb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkSettingsHelper {
    static {
        // The native methods below resolve against this library, and the static initializer loads
        // it before any instance can call them.
        System.loadLibrary("BSTB");
    }

    /**
     * Timeout values are in milliseconds: 30 s for Wi‑Fi, 10 s for Ethernet, and 10 s for waiting
     * until the Wi‑Fi radio reports enabled.
     */
    private static final int waitingWiFiTimeout = 30 * 1000;
    private static final int waitingEthernetTimeout = 10 * 1000;
    private static final int waitingWiFiEnabled = 10 * 1000;
    private static final String TAG = "NetworkSettingsHelper";

    /**
     * stop resets this to 0.
     */
    public long handle = 0;
    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;
    private WiFiScanReceiver mReceiver;

    Timer connectionTimer;
    Timer connectionTimeoutTimer;

    /**
     * These flags are read from the polling and timeout timer threads, so every write and check
     * happens under this instance's lock.
     */
    boolean isWaitingForWifiConnection = false;
    boolean isWaitingForEthernetConnection = false;

    public NetworkSettingsHelper(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Registration happens in the constructor, so scan and supplicant broadcasts arrive until
        // stop unregisters the receiver.
        mReceiver = new WiFiScanReceiver(this);
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(mReceiver, scanFilter);
    }

    class WiFiScanReceiver extends BroadcastReceiver {
        private NetworkSettingsHelper helper;

        public WiFiScanReceiver(NetworkSettingsHelper h) {
            helper = h;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                helper.handleNewScanResults(mWifiManager.getScanResults());
            } else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // -1 is the fallback for a broadcast without an error extra; any other value
                // disconnects Wi‑Fi and reports a failure, even when no connection is being
                // awaited.
                int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (error != -1) {
                    onWiFiConnectionFailed(error);
                }
                Log.i(TAG, "SupplicantState: " + intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
            }
        }
    }

    private static long addrToLong(InetAddress addr) {
        byte[] bytes = addr.getAddress();
        return ((bytes[0] & 0xffL) << 24) + ((bytes[1] & 0xffL) << 16) + ((bytes[2] & 0xffL) << 8) + (bytes[3] & 0xffL);
    }

    private native void handleNewScanResults(List<ScanResult> results);

    private native void onConnectionSuccessful();

    private native void onWifiAuthenticationFailed();

    private native void onConnectionFailed();

    private void onWiFiConnectionFailed() {
        onWiFiConnectionFailed(-1);
    }

    /**
     * Only ERROR_AUTHENTICATING reaches the authentication callback; -1 from the timeout and every
     * other code go to onConnectionFailed.
     */
    private void onWiFiConnectionFailed(int error) {
        Log.i(TAG, "onWiFiConnectionFailed " + error);

        cancelWaitingForConnection();
        mWifiManager.disconnect();
        switch (error) {
            case WifiManager.ERROR_AUTHENTICATING:
                onWifiAuthenticationFailed();
                break;
            default: {
                onConnectionFailed();
            }
        }
    }

    private void onWiFiConnectionSuccessful() {
        Log.i(TAG, "onWiFiConnectionSuccessful");

        cancelWaitingForConnection();
        onConnectionSuccessful();
        // The configuration added in connectWiFi is saved only after success has been reported.
        mWifiManager.saveConfiguration();
    }

    private void onEthernetConnectionFailed() {
        Log.i(TAG, "onEthernetConnectionFailed");

        cancelWaitingForConnection();
        onConnectionFailed();
    }

    private void onEthernetConnectionSuccessful() {
        Log.i(TAG, "onEthernetConnectionSuccessful");

        cancelWaitingForConnection();
        onConnectionSuccessful();
    }

    private boolean isConnected(int networkType) {
        NetworkInfo info = mConnectivityManager.getNetworkInfo(networkType);
        return info != null && info.isConnected();
    }

    /**
     * Wi‑Fi is checked before Ethernet, and a success callback clears both flags, so when both are
     * awaited only the first connected one is reported.
     */
    private synchronized boolean checkConnect() {
        if (isWaitingForWifiConnection) {
            Log.i(TAG, "check wifi connect");
            if (isConnected(ConnectivityManager.TYPE_WIFI)) {
                onWiFiConnectionSuccessful();
                return true;
            }
        }
        if (isWaitingForEthernetConnection) {
            Log.i(TAG, "check ethernet connect");
            if (isConnected(ConnectivityManager.TYPE_ETHERNET)) {
                onEthernetConnectionSuccessful();
                return true;
            }
        }
        return false;
    }

    private synchronized void cancelWaitingForConnection() {
        Log.i(TAG, "cancelWaitingForConnection");
        isWaitingForWifiConnection = false;
        isWaitingForEthernetConnection = false;
        if (connectionTimeoutTimer != null) {
            connectionTimeoutTimer.cancel();
            connectionTimeoutTimer = null;
        }
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;
        }
    }

    /**
     * Cancelling first stops the timers of an earlier attempt before the new flags are set. An
     * already connected link is reported immediately without starting any timer. Otherwise polling
     * starts after 500 ms and repeats every 1000 ms.
     */
    private synchronized void waitingForConnection(boolean wifi, boolean eth) {
        Log.i(TAG, "waitingForConnection " + wifi + " " + eth);

        cancelWaitingForConnection();

        isWaitingForEthernetConnection = eth;
        isWaitingForWifiConnection = wifi;


        if (checkConnect()) {
            return;
        }

        connectionTimer = new Timer();
        connectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkConnect();
            }
        }, 500, 1000);


        // The timeout is the sum of the waited-for links, for example 10 s + 30 s = 40 s when both
        // are awaited.
        int timeout = 0;
        if (isWaitingForEthernetConnection) {
            timeout += waitingEthernetTimeout;
        }
        if (isWaitingForWifiConnection) {
            timeout += waitingWiFiTimeout;
        }

        connectionTimeoutTimer = new Timer();
        connectionTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The flags are re-read on the timer thread under the helper's lock, so a wait that
                // was cancelled or succeeded reports nothing.
                synchronized (NetworkSettingsHelper.this) {
                    // Ethernet failure is handled first, and its cancel call also clears the Wi‑Fi
                    // flag, so with both awaited only one failure is reported.
                    if (isWaitingForEthernetConnection) {
                        onEthernetConnectionFailed();
                    }
                    if (isWaitingForWifiConnection) {
                        onWiFiConnectionFailed();
                    }
                }
            }
        }, timeout);
    }

    private void waitingForWiFiConnection() {
        waitingForConnection(true, false);
    }

    private void waitingForEthernetConnection() {
        waitingForConnection(false, true);
    }

    public void connectEthernet() {
        Log.i(TAG, "connectEthernet");
        waitingForEthernetConnection();
    }

    /**
     * Cancels any earlier wait and makes sure the radio is on, which may block for up to 10 s. It
     * then builds and adds a network configuration, switches to it, and waits up to 30 s for the
     * link. Any failure on the way, including an exception, is reported through
     * onWiFiConnectionFailed.
     */
    public void connectWiFi(String ssid, String security, String password) {
        Log.i(TAG, "connectWiFi " + ssid);

        try {
            cancelWaitingForConnection();

            if (!this.wifiEnabled()) {
                onWiFiConnectionFailed();
                return;
            }

            WifiConfiguration wifiConfig = new WifiConfiguration();
            // The SSID is wrapped in quotes, so "Home" is stored as "\"Home\"".
            wifiConfig.SSID = String.format("\"%s\"", ssid);

            // Only "open" and "wep" are matched exactly; any other security string is treated as a
            // WPA pre-shared key.
            if (security.equals("open")) {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else if (security.equals("wep")) {
                // The WEP password goes into key slot 0 as a quoted string, and that slot is also
                // the transmit key.
                wifiConfig.wepKeys[0] = "\"" + password + "\"";
                wifiConfig.wepTxKeyIndex = 0;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            } else {
                //WPA
                wifiConfig.preSharedKey = String.format("\"%s\"", password);
            }

            // addNetwork returns -1 when the configuration is rejected.
            int netId = this.mWifiManager.addNetwork(wifiConfig);
            Log.v(TAG, "wifiManager.addNetwork: " + netId);
            if (netId == -1) {
                onWiFiConnectionFailed();
                return;
            }

            mWifiManager.disconnect();
            // Passing true to enableNetwork disables the other configured networks, so reconnect
            // then uses this one.
            mWifiManager.enableNetwork(netId, true);
            mWifiManager.reconnect();

            waitingForWiFiConnection();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: " + e);
            onWiFiConnectionFailed();
        }
    }

    /**
     * "eth" and "wlan" are the only names accepted; any other name, a missing NetworkInfo, or an
     * unlisted detailed state gives "UNKNOWN".
     */
    public String getConnectionState(String iface) {
        NetworkInfo info;
        if (iface.equals("eth")) {
            info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        } else if (iface.equals("wlan")) {
            info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } else {
            Log.e(TAG, "getConnectionState: unknown iface '" + iface + "'");
            return "UNKNOWN";
        }
        if (info != null) {
            NetworkInfo.DetailedState state = info.getDetailedState();
            Log.i(TAG, "getConnectionState: DetailedState=" + state + " , iface=" + iface);
            switch (state) {
                case SUSPENDED:
                case BLOCKED:
                case FAILED:
                case SCANNING:
                case DISCONNECTED:
                case VERIFYING_POOR_LINK:
                    return "NOT_CONNECTED";
                case CONNECTING:
                case CAPTIVE_PORTAL_CHECK:
                case AUTHENTICATING:
                    return "CONNECTING";
                case CONNECTED:
                    return "CONNECTED";
                case OBTAINING_IPADDR:
                    return "OBTAINING_IP";
                default:
                    return "UNKNOWN";
            }
        } else {
            Log.e(TAG, "getConnectionState: info=null" + ", iface=" + iface);
            return "UNKNOWN";
        }
    }

    /**
     * Matches interfaces by display-name prefix, so "wlan" also matches "wlan0". It returns the
     * first 4-byte (IPv4) address found, packed by addrToLong. It returns 0 when no match exists
     * or enumeration throws.
     */
    public long getIpAddress(String interfaceName) {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                if (!ni.getDisplayName().startsWith(interfaceName))
                    continue;
                Iterator<InterfaceAddress> enIp = ni.getInterfaceAddresses().iterator();
                while (enIp.hasNext()) {
                    InterfaceAddress ia = enIp.next();
                    InetAddress inetAddress = ia.getAddress();
                    if (inetAddress.getAddress().length == 4) {
                        return addrToLong(inetAddress);
                    }
                }
            }
            Log.e(TAG, String.format("Interface not found for interface %s", interfaceName));
        } catch (SocketException ex) {

        }
        return 0;
    }

    public WifiInfo getWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * An exception from the WifiManager is logged and read as disabled.
     */
    public boolean isWifiEnabled() {
        try {
            if (this.mWifiManager.isWifiEnabled()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: " + e);
        }
        return false;
    }

    /**
     * Results arrive later through the receiver's SCAN_RESULTS_AVAILABLE_ACTION branch, and false
     * means the radio could not be enabled or the call threw.
     */
    public boolean startNetworkScan() {
        Log.i(TAG, "startNetworkScan");

        try {
            if (this.wifiEnabled()) {
                this.mWifiManager.startScan();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: " + e);
        }
        return false;
    }

    /**
     * With a null context the receiver is not unregistered, but the reference is still dropped, so
     * a later call skips unregistering.
     */
    public void stop(Context context) {
        cancelWaitingForConnection();
        if (mReceiver != null) {
            if (context != null) {
                context.unregisterReceiver(mReceiver);
            }
            mReceiver = null;
        }
        handle = 0;
    }

    /**
     * Asks the radio to turn on, then polls every 100 ms for up to 10 s, blocking the caller, and
     * checks one last time after the loop ends.
     */
    public boolean wifiEnabled() {
        if (this.isWifiEnabled()) {
            return true;
        }
        try {
            this.mWifiManager.setWifiEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: " + e);
        }
        long ts = System.currentTimeMillis();
        do {
            if (this.isWifiEnabled()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        } while (System.currentTimeMillis() - ts < waitingWiFiEnabled);
        return this.isWifiEnabled();
    }
}
