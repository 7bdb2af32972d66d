/*
 * Holds fixed service UUIDs and three profile objects built on one Bluetooth adapter, and picks
 * which of those objects apply to a remote device from its service UUIDs. The constructor looks up
 * the adapter's getUuids method by reflection, then creates the three profile objects with the
 * same context and adapter. updateProfiles refills a caller-supplied collection on each call,
 * using the check a.a.a_2.a on the remote UUIDs and, for the headset case, on the local UUIDs too.
 */
package com.talnemex.bstb.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import c.a.a.a.a_2;
import c.a.a.a.b_2;
import c.a.a.a.c_2;
import c.a.a.a.d_2;

import java.lang.reflect.Method;
import java.util.Collection;

public class BluetoothProfileManager {
    /**
     * Every UUID here uses the Bluetooth base form xxxxxxxx-0000-1000-8000-00805F9B34FB, with the
     * 16-bit service value in the first group.
     */
    public static final ParcelUuid HSP = ParcelUuid
            .fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid HSP_AG = ParcelUuid
            .fromString("00001112-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid Handsfree = ParcelUuid
            .fromString("0000111E-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid Handsfree_AG = ParcelUuid
            .fromString("0000111F-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid Hid = ParcelUuid
            .fromString("00001124-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid Hogp = ParcelUuid
            .fromString("00001812-0000-1000-8000-00805f9b34fb");
    public static final int INPUT_DEVICE = 4;

    public static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";

    private static final String TAG = "BluetoothProfileManager";

    public BluetoothProfileManager(Context context, BluetoothAdapter adapter,
            ConnectionListener listener) {
        mContext = context;
        mBtAdapter = adapter;
        mListener = listener;
        try {
            // If this lookup throws, the trace is printed, mGetUuidsMethod stays null and
            // construction goes on.
            mGetUuidsMethod = BluetoothAdapter.class.getMethod("getUuids");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "AndroidConnector");
        // All three profile objects get the same context and adapter that were passed in.
        mHidProfile = new c_2(mContext, mBtAdapter);
        mA2dpProfile = new a_2(mContext, mBtAdapter);
        mHeadsetProfile = new b_2(mContext, mBtAdapter);
    }

    abstract public static class ConnectionListener {
        abstract public void onServiceConnected();

        abstract public void onServiceDisconnected(int profile);

        abstract public void onError();

        abstract public void onDeviceConnected(String address);

        abstract public void onDeviceDisconnected(String address);
    }

    /**
     * Synchronized, so concurrent calls on one instance run one at a time. The collection is
     * cleared first, so it holds only what this call adds; null remote UUIDs leave it empty.
     * Objects are added in a fixed order: headset, then the mA2dpProfile object, then the
     * mHidProfile object.
     */
    synchronized void updateProfiles(ParcelUuid[] uuids, ParcelUuid[] localUuids,
            Collection<d_2> profiles, BluetoothDevice device) {

        profiles.clear();
        if (uuids == null) {
            return;
        }

        if (mHeadsetProfile != null) {
            // Local and remote UUIDs must match as a pair. For example, if the local side has
            // Handsfree_AG and the remote side has only HSP, neither pair matches and the headset
            // object is not added.
            if ((a.a.a_2.a(localUuids, Handsfree_AG) && a.a.a_2.a(uuids, Handsfree))
                    || (a.a.a_2.a(localUuids, HSP_AG) && a.a.a_2.a(uuids, HSP))) {
                profiles.add(mHeadsetProfile);
            }
        }

        if (a.a.a_2.a(uuids, a_2.h) && mA2dpProfile != null) {
            profiles.add(mA2dpProfile);
        }

        // Either Hid or Hogp on the remote device is enough to add the mHidProfile object.
        if ((a.a.a_2.a(uuids, Hid) || a.a.a_2.a(uuids, Hogp))
                && mHidProfile != null) {
            profiles.add(mHidProfile);
        }
    }

    private Context mContext;
    private b_2 mHeadsetProfile;
    private a_2 mA2dpProfile;
    private c_2 mHidProfile;
    private BluetoothAdapter mBtAdapter;
    /**
     * Set by the constructor; it stays null if the reflective lookup failed.
     */
    private Method mGetUuidsMethod;
    private ConnectionListener mListener;
}
