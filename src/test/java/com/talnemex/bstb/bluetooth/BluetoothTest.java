/*
 * Tests BtHelper and BluetoothProfileManager against Robolectric's Bluetooth adapter with two
 * shadows. ShadowBtHelper records engine notifications in CALLS. ShadowLocalBluetoothAdapter
 * supplies the local UUIDs and the sDisableLater flag. setUp builds a headset proxy and gives the
 * local adapter the Handsfree_AG UUID before the helper is created. Tests then send device
 * broadcasts and idle the main looper, so the helper's receivers run before the assertions. The
 * assertions check recorded calls, device lists and headset connection state.
 */
package com.talnemex.bstb.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import bstb.host.ShadowBtHelper;
import bstb.host.ShadowLocalBluetoothAdapter;

import c.a.a.a.d_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBtHelper.class, ShadowLocalBluetoothAdapter.class})
public class BluetoothTest {
    private Application mApp;
    private BluetoothAdapter mAdapter;
    private BluetoothHeadset mHeadset;
    private BtHelper mHelper;

    @Before
    public void setUp() {
        ShadowBtHelper.CALLS.clear();
        mApp = RuntimeEnvironment.getApplication();
        mAdapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // Registering this proxy lets profile connections made by the helper show up as mHeadset's
        // connection state, which the bond test reads.
        shadowOf(mAdapter).setProfileProxy(BluetoothProfile.HEADSET, mHeadset);
        // Local UUIDs are set before BtHelper is built, so the helper sees them from the start.
        ShadowLocalBluetoothAdapter.sUuids = new ParcelUuid[]{BluetoothProfileManager.Handsfree_AG};
        mHelper = new BtHelper(mApp);
    }

    @After
    public void tearDown() {
        // Static shadow fields outlive a test, so the flag set by the restart test is put back
        // here.
        ShadowLocalBluetoothAdapter.sDisableLater = false;
        mHelper.stop();
    }

    @Test
    public void adapterRestartWaitsForTheAdapterToTurnOffEachTime() throws Exception {
        ShadowLocalBluetoothAdapter.sDisableLater = true;
        shadowOf(mAdapter).setEnabled(true);
        // Two rounds, so a restart after a completed one is also checked.
        for (int restart = 0; restart < 2; restart++) {
            mHelper.restartBtAdapter();
            // Forcing the state to OFF after each restart lets the helper see the adapter turn off
            // before it enables it again.
            shadowOf(mAdapter).setState(BluetoothAdapter.STATE_OFF);
            // Polls up to 200 times at 10 ms, about 2 s, for the adapter to come back on.
            for (int i = 0; i < 200 && !mAdapter.isEnabled(); i++) {
                Thread.sleep(10);
            }
            assertTrue("restart " + restart, mAdapter.isEnabled());
        }
    }

    @Test
    public void discoveredDevicesReachTheEngineWhenNamed() {
        BluetoothDevice named = device("00:11:22:33:44:01", "Remote");
        BluetoothDevice unnamed = device("00:11:22:33:44:02", null);

        broadcast(BluetoothDevice.ACTION_FOUND, named);
        broadcast(BluetoothDevice.ACTION_FOUND, unnamed);

        // Only the named device is reported to the engine, yet both are kept in the discovered
        // list.
        assertEquals(List.of("discovered Remote 00:11:22:33:44:01"), ShadowBtHelper.CALLS);
        assertEquals(2, mHelper.getDiscoveredDevices().size());
    }

    @Test
    public void bondedDevicesCarryTheStateOfTheAclBroadcasts() {
        BluetoothDevice connected = device("00:11:22:33:44:01", "One");
        BluetoothDevice leaving = device("00:11:22:33:44:02", "Two");
        BluetoothDevice unseen = device("00:11:22:33:44:03", "Three");
        shadowOf(mAdapter).setBondedDevices(new HashSet<>(List.of(connected, leaving, unseen)));

        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, connected);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, leaving);

        for (BtHelper.DeviceInfo info : mHelper.getBondedDevices()) {
            // Expected states: 2 after ACL_CONNECTED, 1 after ACL_DISCONNECT_REQUESTED, and 0 for
            // a bonded device that got no broadcast.
            int expected = info.device.equals(connected) ? 2 : info.device.equals(leaving) ? 1 : 0;
            assertEquals(info.address, expected, info.connectionState);
        }
        // The connected device's change is also passed to the engine as "connection <address> 2".
        assertTrue(ShadowBtHelper.CALLS.contains("connection 00:11:22:33:44:01 2"));
    }

    @Test
    public void bondedDeviceConnectsItsProfilesOnceItsUuidsArrive() {
        BluetoothDevice device = device("00:11:22:33:44:05", "Headset");
        mHelper.createBond(device.getAddress());
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device,
                BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        // Bonding alone connects nothing, since the device has reported no UUIDs yet.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, mHeadset.getConnectionState(device));

        shadowOf(device).setUuids(new ParcelUuid[]{BluetoothProfileManager.Handsfree});
        // Once ACTION_UUID brings the remote Handsfree UUID, matched by the local Handsfree_AG,
        // the helper connects the headset profile.
        broadcast(BluetoothDevice.ACTION_UUID, device);
        assertEquals(BluetoothProfile.STATE_CONNECTED, mHeadset.getConnectionState(device));
        assertTrue(ShadowBtHelper.CALLS.contains("bond 00:11:22:33:44:05 " + BluetoothDevice.BOND_BONDED));

        // Disconnect and connect by address toggle the headset state both ways.
        mHelper.disconnectDevice(device.getAddress());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, mHeadset.getConnectionState(device));
        mHelper.connectDevice(device.getAddress());
        assertEquals(BluetoothProfile.STATE_CONNECTED, mHeadset.getConnectionState(device));
    }

    @Test
    public void profilesFollowTheRemoteAndLocalUuids() {
        // A null third argument suffices here, since only updateProfiles is called.
        BluetoothProfileManager manager = new BluetoothProfileManager(mApp, mAdapter, null);
        BluetoothDevice device = device("00:11:22:33:44:06", "Any");
        List<d_2> profiles = new ArrayList<>();
        ParcelUuid[] gateway = {BluetoothProfileManager.Handsfree_AG};

        // A remote Handsfree UUID with no local UUIDs yields nothing.
        manager.updateProfiles(new ParcelUuid[]{BluetoothProfileManager.Handsfree}, null, profiles, device);
        assertTrue(profiles.isEmpty());
        // A remote HSP UUID yields nothing even with the local gateway UUID.
        manager.updateProfiles(new ParcelUuid[]{BluetoothProfileManager.HSP}, gateway, profiles, device);
        assertTrue(profiles.isEmpty());
        manager.updateProfiles(new ParcelUuid[]{BluetoothProfileManager.Handsfree}, gateway, profiles, device);
        // Remote Handsfree plus local Handsfree_AG yields one b_2 entry.
        assertEquals(List.of(c.a.a.a.b_2.class), classes(profiles));
        manager.updateProfiles(new ParcelUuid[]{c.a.a.a.a_2.h, BluetoothProfileManager.Hogp}, gateway, profiles, device);
        // The list is rebuilt from the latest UUIDs, not accumulated: the b_2 entry is gone, and
        // a_2.h and Hogp add a_2 and c_2 in that order.
        assertEquals(List.of(c.a.a.a.a_2.class, c.a.a.a.c_2.class), classes(profiles));
        manager.updateProfiles(new ParcelUuid[]{BluetoothProfileManager.Hid}, gateway, profiles, device);
        assertEquals(List.of(c.a.a.a.c_2.class), classes(profiles));
        // A null remote UUID array empties the list.
        manager.updateProfiles(null, gateway, profiles, device);
        assertTrue(profiles.isEmpty());
    }

    private static List<Class<?>> classes(List<d_2> profiles) {
        List<Class<?>> result = new ArrayList<>();
        for (d_2 profile : profiles) {
            result.add(profile.getClass());
        }
        return result;
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        // A null name is allowed, giving the unnamed device the discovery test needs.
        shadowOf(device).setName(name);
        return device;
    }

    private void broadcast(String action, BluetoothDevice device) {
        // The dummy "unused" extra lets every broadcast go through the one overload that takes an
        // extra.
        broadcast(action, device, "unused", 0);
    }

    private void broadcast(String action, BluetoothDevice device, String extra, int value) {
        mApp.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(extra, value));
        // Idling the main looper runs the helper's receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
