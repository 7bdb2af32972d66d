/*
 * Drives RcuScanner and RcuPairer under Robolectric in place of the Bluetooth stack. report hands
 * advertising results to every scan callback the scanner has registered. bond broadcasts
 * bond-state changes and runs the main looper. ShadowRcuNative records native calls in its static
 * CALLS list. Listener events land in mHeard as strings, so one assertion checks the whole order
 * of events.
 */
package com.talnemex.bstb.rcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import bstb.host.ShadowRcuNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRcuNative.class)
public class RcuTest {
    /**
     * An advertising record for which getSecretKey gives 7, as secretKeyAndAllowedNames asserts;
     * its first three bytes alone give -1.
     */
    private static final byte[] KEY_7 = {10, 0x1B, 0x41, 10, (byte) 0xD4, 0x41, 0x44, 0x73};

    /**
     * Copy-on-write, so events added while the test thread sleeps on a real-time wait can be read
     * safely afterwards, in the order they were added.
     */
    private final List<String> mHeard = new CopyOnWriteArrayList<>();
    private Application mApp;
    private BluetoothAdapter mAdapter;
    private RcuScanner mScanner;
    private final RcuScanner.ScanListener mListener = new RcuScanner.ScanListener() {
        @Override
        public void onDeviceChecked(BluetoothDevice device) {
            mHeard.add("checked " + device.getAddress());
        }

        @Override
        public void onDeviceCheckFailed() {
            mHeard.add("checkFailed");
        }

        @Override
        public void onScanFailed() {
            mHeard.add("scanFailed");
        }
    };

    /**
     * CALLS is static and would carry calls over from earlier tests, so it is cleared first. The
     * adapter is switched on so that startScan can register its scan callback at once.
     */
    @Before
    public void setUp() {
        ShadowRcuNative.CALLS.clear();
        mApp = RuntimeEnvironment.getApplication();
        mAdapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
        mScanner = new RcuScanner(mApp, mAdapter, mListener, "SPB Remote");
    }

    /**
     * Key 7 must be held for 1000 ms on the fake clock. The two reports before checking give one
     * found. Then come startChecking and progress 0 at the first report after it. checked follows
     * once ShadowSystemClock has moved the full 1000 ms. The success also stops the scan and
     * removes its callback.
     */
    @Test
    public void remoteHoldingTheKeyForTheDurationIsChecked() {
        BluetoothDevice remote = remote("00:00:00:00:00:01", "SPB Remote 2");
        mScanner.startScan((byte) 7, 1000);
        assertTrue(mScanner.isScanning());
        report(remote, KEY_7);
        report(remote, KEY_7);
        mScanner.startChecking();
        report(remote, KEY_7);
        // Moves only Robolectric's clock, so the hold is measured without a real wait.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        report(remote, KEY_7);

        assertEquals(List.of("found", "startChecking", "progress 0", "checked 00:00:00:00:00:01"), ShadowRcuNative.CALLS);
        assertEquals(List.of("checked 00:00:00:00:00:01"), mHeard);
        assertFalse(mScanner.isScanning());
        assertTrue(scanner().getScanCallbacks().isEmpty());

        // The next check needs the key held for the duration again.
        mScanner.startScan((byte) 7, 1000);
        mScanner.startChecking();
        report(remote, KEY_7);
        assertEquals(List.of("checked 00:00:00:00:00:01"), mHeard);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        report(remote, KEY_7);
        assertEquals(List.of("checked 00:00:00:00:00:01", "checked 00:00:00:00:00:01"), mHeard);
    }

    @Test
    public void secondRemoteOrSilenceFailsTheCheck() throws Exception {
        mScanner.startScan((byte) 7, 1000);
        mScanner.startChecking();
        report(remote("00:00:00:00:00:01", "SPB Remote 2"), KEY_7);
        // Real time, not the fake clock: checkFailed has to arrive while the test thread sleeps,
        // with no looper run or clock advance.
        Thread.sleep(500);
        assertEquals(List.of("checkFailed"), mHeard);

        // There is no new startScan here. The callback stays registered after checkFailed, or
        // report would reach no one and nothing would be heard.
        mScanner.startChecking();
        report(remote("00:00:00:00:00:01", "SPB Remote 2"), KEY_7);
        report(remote("00:00:00:00:00:02", "SPB DFU"), KEY_7);
        assertEquals(List.of("checkFailed", "scanFailed"), mHeard);
        assertEquals("fail", ShadowRcuNative.CALLS.get(ShadowRcuNative.CALLS.size() - 1));
    }

    @Test
    public void scanAskedForWhileBluetoothIsOffStartsOnceItIsOnAndAFailureEndsIt() throws Exception {
        shadowOf(mAdapter).setEnabled(false);
        shadowOf(mAdapter).setBleScanAlwaysAvailable(false);
        RcuScanner scanner = new RcuScanner(mApp, mAdapter, mListener, "SPB Remote");
        scanner.startScan((byte) 7, 1000);
        // Polls up to 300 times at 10 ms, about 3 s of real time, and stops as soon as a callback
        // is registered.
        for (int i = 0; i < 300 && scanner().getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, scanner().getScanCallbacks().size());

        // The failure goes straight to the registered callback, as the stack would deliver it. The
        // scanner must report scanFailed, stop and unregister.
        scanner().getScanCallbacks().iterator().next()
                .onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        assertEquals(List.of("scanFailed"), mHeard);
        assertFalse(scanner.isScanning());
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    /**
     * Both null and a record without the key part give -1. The name SPB DFU 1 passes although the
     * scanner was built with SPB Remote; Other Remote and a missing name do not.
     */
    @Test
    public void secretKeyAndAllowedNames() {
        assertEquals(7, mScanner.getSecretKey(KEY_7));
        assertEquals(-1, mScanner.getSecretKey(new byte[]{2, 0x01, 0x06}));
        assertEquals(-1, mScanner.getSecretKey(null));
        assertTrue(mScanner.isAllowedDevice(remote("00:00:00:00:00:03", "SPB DFU 1")));
        assertFalse(mScanner.isAllowedDevice(remote("00:00:00:00:00:04", "Other Remote")));
        assertFalse(mScanner.isAllowedDevice(remote("00:00:00:00:00:05", null)));
    }

    /**
     * Trace: pairing first ends when its bond reaches BONDED. Pairing second then sees first drop
     * to NONE, which adds no event, and second bond, so there are two paired events. Pairing first
     * again with a 50 ms timer and no bond change gives failed during the 300 ms real sleep.
     */
    @Test
    public void pairerUnpairsTheOldRemoteThenPairsTheNewOne() throws Exception {
        RcuPairer pairer = new RcuPairer(mApp, new RcuPairer.PairingListener() {
            @Override
            public void onPairingSucceeded(BluetoothDevice device) {
                mHeard.add("paired " + device.getAddress());
            }

            @Override
            public void onPairingFailed(BluetoothDevice device) {
                mHeard.add("failed " + device.getAddress());
            }
        });
        BluetoothDevice first = remote("00:00:00:00:00:01", "SPB Remote 1");
        BluetoothDevice second = remote("00:00:00:00:00:02", "SPB Remote 2");

        pairer.startPairing(first);
        bond(first, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        pairer.startPairing(second);
        bond(first, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        bond(second, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals(List.of("paired 00:00:00:00:00:01", "paired 00:00:00:00:00:02"), mHeard);

        pairer.startPairing(first);
        pairer.armNewDeviceConnectionTimer(50);
        Thread.sleep(300);
        assertEquals("failed 00:00:00:00:00:01", mHeard.get(2));
        // CALLS was cleared in setUp, so the two successful pairings made no native call and only
        // the timeout did.
        assertEquals(List.of("fail"), ShadowRcuNative.CALLS);

        // The timed-out pairing is over: a late failed bond is not retried, and the next pairing is
        // heard once.
        bond(first, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        pairer.startPairing(first);
        bond(second, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        bond(first, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals(List.of("paired 00:00:00:00:00:01", "paired 00:00:00:00:00:02", "failed 00:00:00:00:00:01",
                "paired 00:00:00:00:00:01"), mHeard);
    }

    /**
     * Sends the broadcast the system would send, then idles the main looper, where Robolectric
     * delivers it; otherwise the receiver would not run before the next assertion.
     */
    private void bond(BluetoothDevice device, int previous, int state) {
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(mAdapter.getBluetoothLeScanner());
    }

    /**
     * Gives every registered callback the same result, with RSSI -50 and timestamp 0. With none
     * registered it does nothing, so a stopped scan hears no reports.
     */
    private void report(BluetoothDevice device, byte[] record) {
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
        }
    }

    private BluetoothDevice remote(String address, String name) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        return device;
    }
}
