package com.talnemex.bstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import bstb.host.ShadowNetworkSettingsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkSettingsHelper.class)
public class NetworkSettingsTest {
    private Application mApp;
    private WifiManager mWifi;
    private ConnectivityManager mConnectivity;
    private NetworkSettingsHelper mHelper;

    @Before
    public void setUp() {
        ShadowNetworkSettingsHelper.CALLS.clear();
        mApp = RuntimeEnvironment.getApplication();
        mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        mConnectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifi.setWifiEnabled(true);
        setState(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED);
        mHelper = new NetworkSettingsHelper(mApp);
    }

    @After
    public void tearDown() {
        mHelper.stop(mApp);
    }

    @Test
    public void wpaNetworkIsAddedAndEnabledAndTheConnectionReported() {
        mHelper.connectWiFi("Home", "wpa", "secret");

        WifiConfiguration added = mWifi.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", added.SSID);
        assertEquals("\"secret\"", added.preSharedKey);
        // The host's WifiManager connects on reconnect(), so the wait ends at once.
        assertEquals(List.of("connectionSuccessful"), ShadowNetworkSettingsHelper.CALLS);
    }

    @Test
    public void ethernetConnectionIsReportedOnceConnectivitySeesIt() throws Exception {
        setState(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.DetailedState.DISCONNECTED);
        mHelper.connectEthernet();
        assertTrue(ShadowNetworkSettingsHelper.CALLS.isEmpty());

        setState(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.DetailedState.CONNECTED);
        for (int i = 0; i < 300 && ShadowNetworkSettingsHelper.CALLS.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("connectionSuccessful"), ShadowNetworkSettingsHelper.CALLS);
    }

    @Test
    public void openAndWepSetTheirKeysAndAFailedAddIsReported() {
        mHelper.connectWiFi("Cafe", "open", null);
        mHelper.connectWiFi("Old", "wep", "12345");
        WifiConfiguration open = mWifi.getConfiguredNetworks().get(0);
        WifiConfiguration wep = mWifi.getConfiguredNetworks().get(1);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("\"12345\"", wep.wepKeys[0]);
        assertTrue(wep.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40));

        shadowOf(mWifi).setAddNetworkFailure();
        mHelper.connectWiFi("Broken", "wpa", "x");
        assertEquals(List.of("connectionSuccessful", "connectionSuccessful", "connectionFailed"),
                ShadowNetworkSettingsHelper.CALLS);
    }

    @Test
    public void scanResultsReachTheEngine() {
        shadowOf(mWifi).setScanResults(List.of(new ScanResult(), new ScanResult()));
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("scanResults 2"), ShadowNetworkSettingsHelper.CALLS);
    }

    @Test
    public void connectionStateMapsTheDetailedStates() {
        setState(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.DetailedState.OBTAINING_IPADDR);
        assertEquals("OBTAINING_IP", mHelper.getConnectionState("eth"));
        setState(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.AUTHENTICATING);
        assertEquals("CONNECTING", mHelper.getConnectionState("wlan"));
        setState(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.BLOCKED);
        assertEquals("NOT_CONNECTED", mHelper.getConnectionState("wlan"));
        setState(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
        assertEquals("CONNECTED", mHelper.getConnectionState("wlan"));
        assertEquals("UNKNOWN", mHelper.getConnectionState("ppp"));
    }

    @Test
    public void ipAddressIsTheFirstIpv4OfTheInterface() {
        assertEquals(0x7f000001L, mHelper.getIpAddress("lo"));
        assertEquals(0L, mHelper.getIpAddress("nosuchif"));
    }

    private void setState(int type, NetworkInfo.DetailedState state) {
        NetworkInfo.State coarse = state == NetworkInfo.DetailedState.CONNECTED
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(mConnectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(state, type, 0, true, coarse));
    }
}
