/*
 * Coordinates a Bluetooth LE remote: once the adapter is enabled it builds a scanner, pairer, GATT
 * manager, connector and firmware-update helper, then chains their listener callbacks so that a
 * checked scan result is paired, a paired device is connected, and a connection opens a GATT link.
 * Results go to native code through static RcuNative calls. The listeners share localTimer and the
 * flags mNewDeviceScan, mDFUInited and mPostDFU, so a timer started by one callback may be
 * cancelled by another. startDFUUpdate sets mDFUInited, which moves the disconnect, device-found
 * and read callbacks onto the update path.
 */
package com.talnemex.bstb.rcu;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class RcuManager {
    private static final String ALLOWED_DEVICE_NAME_PREFIX = "SPB Remote";
    private static final String TAG = "SPBRemoteControl";

    private static long mHandle = 0;

    private BluetoothAdapter mBtAdapter;
    private BluetoothManager mBtManager;
    private Context mContext;
    /**
     * Holds the current wait-for-device timer or delayed update start; callbacks that reach a
     * device cancel and clear it so a pending scan start or stop does not fire later.
     */
    private Timer localTimer;
    /**
     * Reused for the 500 ms retries of init and connectExisting.
     */
    private Timer mInitTimer = new Timer();
    private RcuDFU mDFU;
    private RcuPairer mPairer;
    private RcuConnector mConnector;
    private RcuScanner mScanner;
    private RcuGattManager mGattManager;
    /**
     * True while a scan started by waitForNewDevice is looking for a new remote; cleared when a
     * checked device goes to pairing or when the stop task ends the scan.
     */
    private boolean mNewDeviceScan = false;
    private boolean mDFUInited = false;
    /**
     * Starts true, so the first GATT connection after construction, and after each update ends, is
     * closed and reconnected once before any connection change reaches native code.
     */
    private boolean mPostDFU = true;

    private RcuScanner.ScanListener mScanListener = new RcuScanner.ScanListener() {
        @Override
        public void onDeviceChecked(BluetoothDevice device) {
            Log.d(TAG, "onDeviceChecked");
            // Returns when the constructor found no adapter, in which case none of the components
            // were created.
            if (!isBtAdapter())
                return;

            if (localTimer != null) {
                localTimer.cancel();
                localTimer = null;
            }
            mGattManager.closeGatt();

            // Only a scan begun by waitForNewDevice leads to pairing; clearing the flag keeps a
            // second checked device in the same scan from being paired.
            if (mNewDeviceScan) {
                mPairer.startPairing(device);
                mNewDeviceScan = false;
            }
        }

        @Override
        public void onDeviceCheckFailed() {
            if (mGattManager != null)
                mGattManager.closeGatt();
        }

        @Override
        public void onScanFailed() {
            //scanning has been refused, try to start scanning again
            if (mGattManager != null)
                mGattManager.closeGatt();
            // Waiting again schedules a fresh scan 10 seconds from now.
            if (mNewDeviceScan)
                waitForNewDevice();
        }
    };

    private RcuPairer.PairingListener mPairListener = new RcuPairer.PairingListener() {
        @Override
        public void onPairingSucceeded(BluetoothDevice device) {
            Log.d(TAG, "onPairingSucceeded");
            if (localTimer != null) {
                localTimer.cancel();
                localTimer = null;
            }
            if (mGattManager != null)
                mGattManager.closeGatt();

            if (mConnector != null) {
                mConnector.connect(device);
            } else {
                //Should not happened
                Log.e(TAG, "Paired device but still no connector!");
            }
        }

        @Override
        public void onPairingFailed(BluetoothDevice device) {
            Log.d(TAG, "onPairingFailed");
            if (mGattManager != null)
                mGattManager.closeGatt();
            // After a failed pairing the manager goes back to waiting, so a new scan starts after
            // 10 seconds.
            waitForNewDevice();
        }
    };

    private RcuConnector.ConnectionListener mConnectionListener = new RcuConnector.ConnectionListener() {
        @Override
        public void onDeviceConnected(String address) {
            mGattManager.connectGatt(address);
        }

        @Override
        public void onDeviceDisconnected(String address) {
            if (!isBtAdapter())
                return;

            // The flag is passed to closeGatt; with an update pending, the update starts on this
            // address 2 seconds later, on the localTimer thread.
            mGattManager.closeGatt(mDFUInited);
            if (mDFUInited) {
                localTimer = new Timer();
                localTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mDFU.startDFUUpdate(address);
                    }
                }, 2000);
            }
        }

        @Override
        public void onDeviceUnpaired() {
            // On unpair the pairer bonds the remembered device again, if it has one.
            mPairer.restoreBound();
        }

        @Override
        public void onError() {
            //Looks like BT restarted
            Log.e(TAG, "Bluetooth restart???");
            if (mScanner != null)
                mScanner.forceStop();
            if (mGattManager != null)
                mGattManager.closeGatt();
        }

        @Override
        public void onServiceConnected() {

        }

        @Override
        public void onServiceDisconnected(int reason) {
            Log.e(TAG, "BT Service was diconnected: " + reason);
        }
    };

    private RcuGattManager.GattListener mGattListener = new RcuGattManager.GattListener() {
        @Override
        public void onConnectionChange(int state) {
            // A positive state counts as connected; zero or below goes straight to native code.
            if (state > 0) {
                //onConnected case
                if (localTimer != null) {
                    localTimer.cancel();
                    localTimer = null;
                }
                mScanner.stopScan();
                // The first connection after start-up or an update is dropped and rebuilt with
                // forceReConnect, and this event is not reported to native code.
                if (mPostDFU) {
                    mPostDFU = false;
                    mGattManager.closeGatt(true);
                    mConnector.forceReConnect();
                    return;
                }
            }
            RcuNative.onConnectionChange(state);
        }

        @Override
        public void onDFUDeviceFound(BluetoothDevice device) {
            if (!isBtAdapter())
                return;

            // With an update pending the update runs on the found device; otherwise the GATT link
            // is closed and opened again to that address.
            if (mDFUInited) {
                //connected to the device, start DFU
                mDFU.startDFUUpdate(device.getAddress());
            } else {
                mGattManager.closeGatt(true);       //need to (re)close before DFU
                //now check connection to device
                mGattManager.connectGatt(device.getAddress());
            }
        }

        @Override
        public void onCharacteristicRead() {
            // While an update is pending, a read closes GATT and disconnects; the delayed update
            // start lives in onDeviceDisconnected.
            if (mDFUInited) {
                mGattManager.closeGatt(true);
                mConnector.disconnect();
            }
        }
    };

    private RcuDFU.DFUListener mDfuListener = new RcuDFU.DFUListener() {
        @Override
        public void onDFUUpdateCompleted() {
            // Success and failure reset state the same way; mPostDFU makes the next connection be
            // rebuilt once.
            mDFUInited = false;
            mPostDFU = true;
            if (localTimer != null) {
                localTimer.cancel();
                localTimer = null;
            }
            if (mConnector!=null)
                mConnector.forceReConnect();
            RcuNative.onDFUUpdateCompleted();
        }

        @Override
        public void onDFUUpdateFailed() {
            mDFUInited = false;
            mPostDFU = true;
            if (localTimer != null) {
                localTimer.cancel();
                localTimer = null;
            }
            if (mConnector!=null)
                mConnector.forceReConnect();
            RcuNative.onDFUUpdateFailed();
        }

        @Override
        public void onDFUUpdateProgress(int percentage) {
            // The int percentage is widened to the long that onProgress takes.
            RcuNative.onProgress(percentage);
        }
    };

    /**
     * Returns early, leaving every component null, when the Bluetooth service or adapter is
     * missing.
     */
    public RcuManager(Context context) {
        mContext = context;

        mBtManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBtManager == null) {
            Log.e(TAG, "Failed to get Bluetooth system service");
            return;
        }

        mBtAdapter = mBtManager.getAdapter();
        if (mBtAdapter == null) {
            Log.e(TAG, "Failed to get Bluetooth adapter");
            return;
        }

        if (!mBtAdapter.isEnabled()) {
            // enable returns before the adapter is on, so init may still see it disabled and then
            // retry.
            mBtAdapter.enable();
        }

        init();
    }

    /**
     * Schedules a new-device scan first, then connects to the first bonded device the scanner
     * accepts and records it in the pairer as the device to unbond before a later pairing; the
     * scan is scheduled even when a bonded remote is found.
     */
    private void connectExisting() {
        if (!isBtAdapter())
            return;

        if (!mBtAdapter.isEnabled()) {
            Log.w(TAG, "connectExisting. BluetoothAdapter not initialized");
            mBtAdapter.enable();
            // Retries every 500 ms until the adapter reports enabled.
            connectExistingDelayed();
            return;
        }
        Log.d(TAG, "connectExisting");
        waitForNewDevice();

        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            if (!mScanner.isAllowedDevice(device))
                continue;

            Log.d(TAG, "Found bonded device " + device.getAddress());
            mPairer.setOldDevice(device);
            mConnector.connect(device);
            return;
        }
        //if we've came here there is no bonded device
        Log.d(TAG, "No devices found. Idle.");
    }

    private void connectExistingDelayed() {
        Log.d(TAG, "connectExistingDelayed");
        // The task runs connectExisting on mInitTimer's thread, not the caller's.
        mInitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connectExisting();
            }
        }, 500);
    }

    private RcuGattManager getRcuGattManager() {
        return mGattManager;
    }

    private RcuPairer getRcuPairer() {
        return mPairer;
    }

    private RcuScanner getRcuScanner() {
        return mScanner;
    }

    /**
     * Components are built only after the adapter reports enabled; until then this reschedules
     * itself every 500 ms, and RcuNative.onInited is called only once all five exist.
     */
    private void init() {
        if (!mBtAdapter.isEnabled()) {
            initDelayed();
            return;
        }

        mScanner = new RcuScanner(mContext, mBtAdapter, mScanListener, ALLOWED_DEVICE_NAME_PREFIX);
        mPairer = new RcuPairer(mContext, mPairListener);
        mGattManager = new RcuGattManager(mContext, mBtAdapter, mGattListener);
        mConnector = new RcuConnector(mContext, mBtAdapter, mConnectionListener);
        mDFU = new RcuDFU(mContext, mDfuListener);

        RcuNative.onInited();
    }

    private void initDelayed() {
        Log.d(TAG, "initDelayed");
        mInitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                init();
            }
        }, 500);
    }

    private void onInitComplete() {
        connectExisting();
    }

    private void startDFUUpdate(String address) {
        if (!isBtAdapter())
            return;

        Log.d(TAG, "Starting DFUUpdate " + address);

        // Set before the update is initialised so callbacks arriving meanwhile take the update
        // path.
        mDFUInited = true;
        mDFU.initDFUUpdate(address);
    }

    /**
     * True only means an adapter was found; the components may still be null while init waits for
     * the adapter.
     */
    public boolean isBtAdapter() {
        return (mBtAdapter != null);
    }

    //starts a scan after 10 seconds and stops it after 10 minutes
    synchronized void waitForNewDevice() {
        if (!isBtAdapter())
            return;

        // An earlier wait's tasks must not end this one's scan.
        if (localTimer != null) {
            // The earlier timer is cancelled so its pending stop task cannot end the scan this
            // call starts.
            localTimer.cancel();
        }
        // Both tasks share the new timer: the start fires at 10,000 ms and the stop at 600,000 ms,
        // so a scan runs at most 590,000 ms, about 9 minutes 50 seconds.
        localTimer = new Timer();
        localTimer.schedule(new TimerTask() { //task to start scan
            @Override
            public void run() {
                // A scan already running is left alone, and mNewDeviceScan is then not set.
                if (!mScanner.isScanning()) {
                    mNewDeviceScan = true;
                    mScanner.startScan((byte) 6, 1000);
                    mScanner.startChecking();
                }
            }
        }, 10000);

        localTimer.schedule(new TimerTask() { //task to stop scan
            @Override
            public void run() {
                // Does nothing when a checked device already cleared the flag.
                if (mNewDeviceScan) {
                    mScanner.stopScan();
                    mNewDeviceScan = false;
                }
            }
        }, 600000);
    }
}
