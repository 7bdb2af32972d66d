/*
 * Pairs one new LE remote at a time, first removing the bond of a remembered remote, through
 * reflective calls to createBond and removeBond. A receiver registered in startPairing follows
 * bond-state broadcasts: finishing the old unbond starts bonding the new device, a completed bond
 * makes the new device the remembered one and reports success, and a failed bond attempt is
 * retried. Each bond or unbond request re-arms one fail timer (180 or 120 seconds) whose expiry
 * unregisters the receiver and reports failure.
 */
package com.talnemex.bstb.rcu;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Pairing of LE remote control devices
 */
public class RcuPairer
{
    private static final String TAG = "SPBRemoteControl";
    private static final UUID REMOTE_FEEDBACK_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    private static final String ALLOWED_DEVICE_NAME_PREFIX = "SPB Remote";
    /**
     * The remembered remote whose bond is removed before a new remote is paired; set by
     * setOldDevice or by a successful pairing.
     */
    private BluetoothDevice mOldDevice = null;
    /**
     * The remote being paired, or null when no pairing is in progress.
     */
    private BluetoothDevice mNewDevice = null;
    private Context mContext;
    private PairingListener mListener;
    private Timer newDeviceConnectFailTimer;

    public abstract static class PairingListener {
        public abstract void onPairingSucceeded(BluetoothDevice device);
        public abstract void onPairingFailed(BluetoothDevice device);
    }

    public RcuPairer(Context context, PairingListener listener) {
        mContext = context;
        mListener = listener;
    }

    ///Pairing part
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                      final int state        = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // A bond that moved from bonding to bonded is a successful pairing.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    Log.i(TAG, "Paired");
                    onDevicePaired();
                }
                else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){
                    Log.i(TAG, "Unpaired");
                    onDeviceUnpaired();
                }
                else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {
                    Log.i(TAG, "Pairing failed");
                    pairDevice(mNewDevice);
                }
            }
        }
    };

    private void onDevicePaired()
    {
        // The new device becomes the remembered one, so the next startPairing unbonds it first.
        mOldDevice = mNewDevice;
        mNewDevice = null;

        if (newDeviceConnectFailTimer != null)
        {
            newDeviceConnectFailTimer.cancel();
            newDeviceConnectFailTimer = null;
        }

        // The receiver is registered once for each startPairing and unregistered when the bond
        // succeeds, when the fail timer fires, or after an unbond with nothing left to pair.
        mContext.unregisterReceiver(mPairReceiver);
        mListener.onPairingSucceeded(mOldDevice);
    }

    private void onDeviceUnpaired()
    {
        mOldDevice = null;

        // After the old unbond, the pending new device is bonded; with none pending the pairing
        // ends here.
        if (mNewDevice != null) {
            pairDevice(mNewDevice);
        } else {
            mContext.unregisterReceiver(mPairReceiver);
        }
    }

    private void onPairingFailed()
    {
        Log.i(TAG, "onPairFailed");

        if (newDeviceConnectFailTimer != null) {
            newDeviceConnectFailTimer.cancel();
            newDeviceConnectFailTimer = null;
        }

        // The pairing is over: a later bond change of the device is not retried.
        mContext.unregisterReceiver(mPairReceiver);
        RcuNative.onNewDeviceFail();
        // The listener gets the device before the field is cleared.
        mListener.onPairingFailed(mNewDevice);
        mNewDevice = null;
    }

    private void pairDevice(BluetoothDevice device) {
        Log.d(TAG, "Start pairing device  " + device.getAddress());
        // The timer is armed before the request, so a reflective call that only prints its
        // exception still ends in a failure report when the timer expires.
        armNewDeviceConnectionTimer(180000);
        try {
            Method m = device.getClass().getMethod("createBond", (Class[])null);
            m.invoke(device, (Object[])null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unpairDevice(BluetoothDevice device) {
        Log.d(TAG, "Start unpairing device  " + device.getAddress());
        // Unbonding gets a shorter limit, 120,000 ms, against 180,000 ms for bonding.
        armNewDeviceConnectionTimer(120000);
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[])null);
            m.invoke(device, (Object[])null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a timer that reports a pairing failure when it expires
     * @param timeout delay in milliseconds
     */
    synchronized void armNewDeviceConnectionTimer(long timeout) {
        Log.d(TAG, "armNewDeviceConnectionTimer");
        // Cancelling the earlier timer leaves only the latest timeout able to report failure.
        if (newDeviceConnectFailTimer != null) {
            newDeviceConnectFailTimer.cancel();
        }
        newDeviceConnectFailTimer = new Timer();
        newDeviceConnectFailTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "DeviceConnectFail");
                // Runs on the timer's thread, not on the receiver's.
                onPairingFailed();
            }
        }, timeout);
    }

    /**
     * Because mOldDevice is set, startPairing first asks to unbond this same device and bonds it
     * again when the unbond broadcast arrives.
     */
    public void restoreBound() {
        if (mOldDevice != null) {
            startPairing(mOldDevice);
        }
    }

    public void setOldDevice(BluetoothDevice device) {
        mOldDevice = device;
    }

    public void startPairing(BluetoothDevice device) {
        Log.d(TAG, "startPairing");
        mNewDevice = device;
        IntentFilter  filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered on each call; the unregister points are success, timer expiry, and an unbond
        // with nothing left to pair.
        mContext.registerReceiver(mPairReceiver, filter);
        // Bonding the new device waits for the unbond broadcast, which calls pairDevice from
        // onDeviceUnpaired.
        if (mOldDevice != null) {
            unpairDevice(mOldDevice);
        }
        else {
            pairDevice(mNewDevice);
        }

    }
}
