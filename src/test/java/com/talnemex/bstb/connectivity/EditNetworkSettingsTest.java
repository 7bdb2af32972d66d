/*
 * Tests IP settings editing in two layers. EditNetworkSettingsHelper reports each outcome through
 * a shadow that records "saved" or "failed". EditNetworkSettings applies static or DHCP settings
 * to the connected Wi-Fi network's configuration, read back through WifiConfigHelper.
 * createStaticIpConf's validation is tested directly. connectedNetworkId adds a network and makes
 * it the current connection, so "wlan" edits have a target.
 */
package com.talnemex.bstb.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.IpConfiguration;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import bstb.host.ShadowEditNetworkSettingsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEditNetworkSettingsHelper.class)
public class EditNetworkSettingsTest {
    private Application mApp;

    @Before
    public void setUp() {
        ShadowEditNetworkSettingsHelper.CALLS.clear();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingsAreReportedSavedOnlyWhenWritten() throws Exception {
        EditNetworkSettingsHelper helper = new EditNetworkSettingsHelper(mApp, "eth");
        assertEquals("eth", helper.getInterface());

        helper.setIpSettings("static", "10.0.0.300", "255.255.255.0", "10.0.0.1", "10.0.0.2", "");
        // An address octet of 300 is rejected, and "failed" is recorded at once.
        assertEquals(List.of("failed"), ShadowEditNetworkSettingsHelper.CALLS);

        // The host has no ethernet service, so nothing is written.
        helper.setIpSettings("static", "10.0.0.5", "255.255.255.0", "10.0.0.1", "10.0.0.2", "");
        assertEquals(List.of("failed", "failed"), ShadowEditNetworkSettingsHelper.CALLS);

        connectedNetworkId();
        helper = new EditNetworkSettingsHelper(mApp, "wlan");
        helper.setIpSettings("static", "192.168.1.20", "255.255.255.0", "192.168.1.1", "192.168.1.1", "");
        // The wlan save is reported later, so this polls up to 3 s, at 10 ms a try, for the third
        // entry.
        for (int i = 0; i < 300 && ShadowEditNetworkSettingsHelper.CALLS.size() < 3; i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("failed", "failed", "saved"), ShadowEditNetworkSettingsHelper.CALLS);
    }

    @Test
    public void staticConfigurationRules() {
        // A three-part address gives null.
        assertNull(EditNetworkSettings.createStaticIpConf("10.0.0", "255.255.255.0", "10.0.0.1", "10.0.0.2", ""));
        // A non-numeric DNS entry gives null, even though the other values are valid.
        assertNull(EditNetworkSettings.createStaticIpConf("10.0.0.5", "255.255.255.0", "10.0.0.1", "10.0.0.2", "dns"));

        StaticIpConfiguration conf = EditNetworkSettings.createStaticIpConf(
                "10.0.0.5", "255.255.240.0", "10.0.0.1", "10.0.0.2", "10.0.0.3");
        assertEquals(20, conf.ipAddress.getPrefixLength());
        assertEquals("10.0.0.5", conf.ipAddress.getAddress().getHostAddress());
        assertEquals("10.0.0.1", conf.gateway.getHostAddress());
        // The last two arguments become the two DNS servers; the gateway is kept apart from them.
        assertEquals(2, conf.dnsServers.size());
    }

    @Test
    public void wlanEditsTheConnectedNetworksIpConfiguration() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        int id = connectedNetworkId();

        EditNetworkSettings settings = new EditNetworkSettings(mApp, "wlan");
        assertEquals("wlan", settings.getInterface());
        // A rejected static address changes nothing that a later save writes.
        assertFalse(settings.setIpSettings("static", "192.168.1.300", "255.255.255.0", "192.168.1.1", "192.168.1.1", ""));
        // The save still succeeds after the rejected input, but the stored assignment is not
        // STATIC.
        assertTrue(settings.saveNetworkConfiguration());
        assertNotEquals(IpConfiguration.IpAssignment.STATIC,
                WifiConfigHelper.getWifiConfiguration(wifi, id).getIpConfiguration().getIpAssignment());

        assertTrue(settings.setIpSettings("static", "192.168.1.20", "255.255.255.0", "192.168.1.1", "192.168.1.1", ""));
        assertTrue(settings.saveNetworkConfiguration());
        IpConfiguration saved = WifiConfigHelper.getWifiConfiguration(wifi, id).getIpConfiguration();
        assertEquals(IpConfiguration.IpAssignment.STATIC, saved.getIpAssignment());
        assertEquals("192.168.1.20", saved.getStaticIpConfiguration().ipAddress.getAddress().getHostAddress());

        assertTrue(settings.setDhcpSettings());
        assertTrue(settings.saveNetworkConfiguration());
        saved = WifiConfigHelper.getWifiConfiguration(wifi, id).getIpConfiguration();
        assertEquals(IpConfiguration.IpAssignment.DHCP, saved.getIpAssignment());
        // Switching to DHCP also drops the earlier static configuration.
        assertNull(saved.getStaticIpConfiguration());
    }

    private int connectedNetworkId() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // Wi-Fi configurations store an ASCII SSID wrapped in double quotes.
        home.SSID = "\"Home\"";
        int id = wifi.addNetwork(home);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(id);
        // Making this network the connection info is what lets a "wlan" editor find the
        // configuration to change.
        shadowOf(wifi).setConnectionInfo(info);
        return id;
    }
}
