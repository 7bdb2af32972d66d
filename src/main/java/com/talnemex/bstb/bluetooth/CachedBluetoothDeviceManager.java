/*
 * Keeps at most one CachedBluetoothDevice per BluetoothDevice, in a list guarded by locking on the
 * list itself. Connect, disconnect, bond-state and UUID events are sent to the matching entry. A
 * device with no entry gets false or nothing. Entries are added only through addDevice and are
 * never removed here.
 */
package com.talnemex.bstb.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CachedBluetoothDeviceManager {
    private static final String TAG = "CachedBluetoothDeviceManager";

    private final List<CachedBluetoothDevice> mCachedDevices = new ArrayList<CachedBluetoothDevice>();

    /**
     * Add device to cached device list.
     */
    public CachedBluetoothDevice addDevice(Context context, BluetoothAdapter adapter, BluetoothProfileManager profileManager, BluetoothDevice btDevice) {
        // A new entry is built on every call. If findDevice already has one for this device, the
        // new one is dropped and the existing entry is returned.
        final CachedBluetoothDevice cachedDevice = new CachedBluetoothDevice(context, adapter, profileManager, btDevice);
        synchronized(mCachedDevices) {
            CachedBluetoothDevice cachedDeviceIt = findDevice(btDevice);
            if (cachedDeviceIt == null) {
                mCachedDevices.add(cachedDevice);
                return cachedDevice;
            } else {
                return cachedDeviceIt;
            }
        }
    }

    public boolean connectDevice(BluetoothDevice device) {
        synchronized(mCachedDevices) {
            CachedBluetoothDevice cachedDevice = findDevice(device);
            // Short-circuit: connect is not called when there is no entry, and the result is
            // false.
            return cachedDevice != null && cachedDevice.connect();
        }
    }

    public boolean disconnectDevice(BluetoothDevice device) {
        synchronized(mCachedDevices) {
            CachedBluetoothDevice cachedDevice = findDevice(device);
            return cachedDevice != null && cachedDevice.disconnect();
        }
    }

    /**
     * Callers must hold a lock on the list.
     */
    public CachedBluetoothDevice findDevice(BluetoothDevice device) {
        // Linear scan that returns the first entry whose device equals the argument. equals is
        // called on the stored device, so a null argument matches nothing.
        for (CachedBluetoothDevice cachedDevice : mCachedDevices) {
            if (cachedDevice.getDevice().equals(device)) {
                return cachedDevice;
            }
        }
        return null;
    }

    public void onBondingStateChanged(BluetoothDevice device, int bondState) {
        synchronized(mCachedDevices) {
            CachedBluetoothDevice cachedDevice = findDevice(device);
            // A bond change for a device with no entry is ignored.
            if (cachedDevice != null) {
                cachedDevice.onBondingStateChanged(bondState);
            }
        }
    }

    /**
     * Notifies the cached entry for this {@link BluetoothDevice}, if any, that its UUIDs changed.
     */
    public void onUuidChanged(BluetoothDevice device) {
        synchronized(mCachedDevices) {
            CachedBluetoothDevice cachedDevice = findDevice(device);
            if (cachedDevice != null) {
                cachedDevice.onUuidChanged();
            }
        }
    }
}
