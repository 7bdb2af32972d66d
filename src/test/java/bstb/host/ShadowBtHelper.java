/*
 * Robolectric shadow of BtHelper's three static callbacks to the engine. Each call adds one line
 * built from the DeviceInfo fields to CALLS, and the handle is ignored.
 */
package bstb.host;

import com.talnemex.bstb.bluetooth.BtHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recording shadow of BtHelper's native callbacks to the engine.
 */
@Implements(BtHelper.class)
public class ShadowBtHelper {
    /**
     * Static and kept across tests until cleared. Copy-on-write so Bluetooth callbacks on other
     * threads can add entries while the test reads.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @Implementation
    protected static void onDeviceDiscovered(long hnd, BtHelper.DeviceInfo info) {
        // Recorded as "discovered <name> <address>"; a null name shows as "null".
        CALLS.add("discovered " + info.name + " " + info.address);
    }

    @Implementation
    protected static void onConnectionStateChanged(long hnd, BtHelper.DeviceInfo info) {
        CALLS.add("connection " + info.address + " " + info.connectionState);
    }

    @Implementation
    protected static void onBondingStateChanged(long hnd, BtHelper.DeviceInfo info) {
        // The bond state is recorded as its raw int, e.g. BOND_BONDED gives "bond <address> 12".
        CALLS.add("bond " + info.address + " " + info.bondState);
    }
}
