/*
 * Declares the JNI entry points through which the Java Bluetooth code reports connection changes,
 * key codes, device-check and pairing events, mailbox bytes, battery level and firmware-update
 * progress and results to native code.
 */
package com.talnemex.bstb.rcu;

import android.bluetooth.BluetoothDevice;

public class RcuNative {
    public static native void onConnectionChange(int status);

    public static native void onKeycode(int key_code);

    public static native void onInited();

    public static native void onNewDeviceChecked(BluetoothDevice device);

    public static native void onNewDeviceStartChecking();

    public static native void onNewDeviceFound();

    public static native void onNewDeviceCheckingFail();

    public static native void onNewDeviceFail();

    public static native void onMailboxMessage(byte[] value);

    public static native void onProgress(long value);

    public static native void onDFUUpdateCompleted();

    public static native void onDFUUpdateFailed();

    public static native void onBatteryLevel(int value);
}
