/*
 * Pairs a BluetoothDevice with a list of d_2 profiles that BluetoothProfileManager fills from the
 * device's and the adapter's UUIDs. connect and disconnect forward the request to each profile in
 * the list. A change to bonded sets a flag, so the first UUID update that yields profiles connects
 * once; a change to none clears the flag and the list. The public methods other than getDevice are
 * synchronized on the instance.
 */
package com.talnemex.bstb.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import c.a.a.a.d_2;

import java.util.ArrayList;
import java.util.List;

/**
 * One remote device with the profiles it supports. A device that becomes bonded connects its
 * profiles as soon as its UUIDs are known.
 */
public class CachedBluetoothDevice {
    private static final String TAG = "CachedBluetoothDevice";

    private final BluetoothAdapter mAdapter;
    private final BluetoothProfileManager mProfileManager;
    private final BluetoothDevice mDevice;
    /**
     * Updated in place by updateProfiles and emptied when the bond is removed.
     */
    private final List<d_2> mProfiles = new ArrayList<d_2>();
    /**
     * Set when the device bonds; cleared by the connect it triggers or when the bond is removed.
     */
    private boolean mConnectAfterUuids = false;

    public CachedBluetoothDevice(Context context, BluetoothAdapter adapter,
            BluetoothProfileManager profileManager, BluetoothDevice device) {
        mAdapter = adapter;
        mProfileManager = profileManager;
        mDevice = device;
        updateProfiles();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Returns true when at least one profile took the connect request.
     */
    public synchronized boolean connect() {
        return request(true);
    }

    /**
     * Returns true when at least one profile took the disconnect request.
     */
    public synchronized boolean disconnect() {
        return request(false);
    }

    public synchronized void onBondingStateChanged(int bondState) {
        if (bondState == BluetoothDevice.BOND_BONDED) {
            mConnectAfterUuids = true;
            // Tries at once, so a device that already reports UUIDs connects now; otherwise the
            // flag waits for a later UUID update.
            onUuidChanged();
        } else if (bondState == BluetoothDevice.BOND_NONE) {
            mConnectAfterUuids = false;
            mProfiles.clear();
        }
    }

    public synchronized void onUuidChanged() {
        updateProfiles();
        // An update that leaves the list empty keeps the flag set, so a later update can still
        // connect.
        if (mConnectAfterUuids && !mProfiles.isEmpty()) {
            mConnectAfterUuids = false;
            connect();
        }
    }

    private boolean request(boolean connect) {
        boolean requested = false;
        for (d_2 profile : mProfiles) {
            // With "|=" every profile is asked even after one accepts; e.g. answers false then
            // true give true.
            requested |= connect ? profile.connect(mDevice) : profile.disconnect(mDevice);
        }
        Log.d(TAG, (connect ? "connect " : "disconnect ") + mDevice.getAddress() + ": " + requested);
        return requested;
    }

    private void updateProfiles() {
        // The list is handed over to be filled in place, so no new list is created.
        mProfileManager.updateProfiles(mDevice.getUuids(), mAdapter.getUuids(), mProfiles, mDevice);
    }
}
