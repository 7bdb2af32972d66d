/*
 * Robolectric shadow of RcuNative's static callbacks. Each callback records one word in CALLS: the
 * device address for a checked device, the value for progress. None of them reaches native code.
 */
package bstb.host;

import android.bluetooth.BluetoothDevice;

import com.talnemex.bstb.rcu.RcuNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recording shadow of the RCU callbacks to the engine.
 */
@Implements(RcuNative.class)
public class ShadowRcuNative {
    /**
     * Static, in call order, and kept across tests until cleared; copy-on-write allows reads
     * during concurrent adds.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @Implementation
    public static void onNewDeviceChecked(BluetoothDevice device) {
        // Records the address, e.g. "checked 00:11:22:33:44:55"; a null device would throw here.
        CALLS.add("checked " + device.getAddress());
    }

    @Implementation
    public static void onNewDeviceStartChecking() {
        CALLS.add("startChecking");
    }

    @Implementation
    public static void onNewDeviceFound() {
        CALLS.add("found");
    }

    @Implementation
    public static void onNewDeviceCheckingFail() {
        CALLS.add("checkingFail");
    }

    @Implementation
    public static void onNewDeviceFail() {
        CALLS.add("fail");
    }

    @Implementation
    public static void onProgress(long value) {
        // E.g. "progress 50"; the value is recorded as passed.
        CALLS.add("progress " + value);
    }
}
