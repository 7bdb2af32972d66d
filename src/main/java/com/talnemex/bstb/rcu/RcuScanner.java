/*
 * Scans for Bluetooth LE devices that advertise one fixed service UUID and whose name starts with
 * a configured prefix or "SPB DFU", and can confirm that one such device keeps advertising an
 * expected key byte for a set time. startScan resets the per-scan state, then either enables the
 * adapter and retries after 500 ms or starts the scanner. onScanResult reports the first allowed
 * device once; after startChecking it tracks the first device whose key matches, reports progress,
 * and reports success once the key has held for the duration. Two timers, both re-armed by
 * results, end a stalled check or scan, and all shared state is guarded by locking the instance.
 */
package com.talnemex.bstb.rcu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class RcuScanner {

    /**
     * Callbacks run on the scan callback thread or on a timer thread, never on a thread chosen by
     * the caller.
     */
    public static abstract class ScanListener {
        public abstract void onDeviceChecked(BluetoothDevice device);
        public abstract void onDeviceCheckFailed();
        public abstract void onScanFailed();
    }

    private final String mDeviceNamePrefix;
    /**
     * Milliseconds a device must keep matching; mProgress holds the time of its first matching
     * advert.
     */
    private long mDuration;
    private long mProgress;

    private static final String TAG = "SPBRemoteControl";
    private static final UUID REMOTE_FEEDBACK_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");

    /**
     * mChecking is set by startChecking and cleared on success or failure; mDeviceFound limits
     * onNewDeviceFound to once per scan; mSecretKey is compared with the first manufacturer-data
     * byte.
     */
    private boolean mChecking = false;
    private boolean mDeviceFound = false;
    private boolean mScanning = false;
    private byte mSecretKey = 0;

    private BluetoothAdapter mBtAdapter;
    private BluetoothDevice mNewDevice = null;
    private BluetoothLeScanner mScanner;

    private Timer newDeviceConnectFailTimer;
    private Timer newDeviceProgressFailTimer;
    /**
     * Used only for delayed restarts, and never cancelled here.
     */
    private Timer mReconnectTimer = new Timer();

    private Context mContext;
    private ScanListener mListener;
    private List<ScanFilter> mFilters;
    private ScanSettings mSettings;

    public RcuScanner(Context context, BluetoothAdapter btAdapter, ScanListener scanListener, String deviceName) {
        mContext = context;
        mListener = scanListener;
        mBtAdapter = btAdapter;
        mDeviceNamePrefix = deviceName;

        // The service UUID filter means only advertisers of that service reach the callback.
        mFilters = new ArrayList<ScanFilter>();
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(REMOTE_FEEDBACK_SERVICE_UUID)).build();
        mFilters.add(scanFilter);

        // A report delay of 0 delivers results one by one through onScanResult instead of in
        // batches.
        mSettings = new ScanSettings.Builder()
                .setReportDelay(0)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        Log.d(TAG, "Before scanner");
        mScanner = mBtAdapter.getBluetoothLeScanner();
        Log.d(TAG, "After scanner");
    }

    /**
     * Shared failure path: it cancels both timers so neither fires later, stops the scan, then
     * notifies native code before the listener.
     */
    private synchronized void scanFail() {
        Log.d(TAG, "ScanFail");
        mChecking = false;
        mNewDevice = null;
        if (newDeviceConnectFailTimer != null) {
            newDeviceConnectFailTimer.cancel();
            newDeviceConnectFailTimer = null;
        }
        if (newDeviceProgressFailTimer != null) {
            newDeviceProgressFailTimer.cancel();
            newDeviceProgressFailTimer = null;
        }
        stopScan();
        RcuNative.onNewDeviceFail();
        mListener.onScanFailed();
    }

    /**
     * Restarts with the last key and duration. If the adapter is still off, startScan schedules
     * this again, so it retries every 500 ms.
     */
    private void startScanDelayed() {
        Log.d(TAG, "startScanDelayed");
        mReconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startScan(mSecretKey, mDuration);
            }
        }, 500);
    }

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.w(TAG, "unimplemented onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed " + errorCode);
            // Only an internal error is retried; every other code ends the scan.
            if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                stopScan();
                startScanDelayed();
            } else {
                scanFail();
            }
        }
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            synchronized (RcuScanner.this) {
                Log.d(TAG, "onScanResult " + callbackType);
                BluetoothDevice device = scanResult.getDevice();
                if (device == null || device.getType() != BluetoothDevice.DEVICE_TYPE_LE || !isAllowedDevice(device)) {
                    return;
                }

                if (mChecking) {
                    byte[] data = scanResult.getScanRecord().getBytes();
                    byte currentSecretKey = getSecretKey(data);

                    // A non-matching key is ignored, but it still falls through and re-arms the
                    // connection timer below.
                    if (mSecretKey == currentSecretKey) {
                        if (mNewDevice == null) {
                            mNewDevice = device;
                            mProgress = System.currentTimeMillis();
                            RcuNative.onNewDeviceStartChecking();
                            Log.i(TAG, "New device found " + mNewDevice.getAddress());
                        }
                        else
                        if (!mNewDevice.getAddress().equals(device.getAddress())) {
                            scanFail();
                            return;
                        }
                        // With mDuration 3000, the first match at t=0 gives delta 0 and reports
                        // progress; at t=1200 delta is 1200; at t=3100 delta is 3100, which is at
                        // least 3000, so the check succeeds. A duration of 0 succeeds on the first
                        // match.
                        long delta = System.currentTimeMillis() - mProgress;
                        if (delta >= mDuration) {
                            mNewDevice = device;
                            stopScan();
                            mChecking = false;
                            if (newDeviceConnectFailTimer != null) {
                                newDeviceConnectFailTimer.cancel();
                                newDeviceConnectFailTimer = null;
                            }
                            if (newDeviceProgressFailTimer != null) {
                                newDeviceProgressFailTimer.cancel();
                                newDeviceProgressFailTimer = null;
                            }
                            RcuNative.onNewDeviceChecked(device);
                            mListener.onDeviceChecked(device);
                            return;
                        }
                        else {
                            // Each matching advert pushes the deadline 300 ms further; a longer
                            // gap fails the check, while scanning goes on with mChecking false.
                            armNewDeviceProgressTimer(300);
                            RcuNative.onProgress(delta);
                        }
                    }
                }
                else {
                    if (!mDeviceFound) {
                        RcuNative.onNewDeviceFound();
                        mDeviceFound = true;
                    }
                }
                // Any allowed result that doesn't end in success restarts this 60 s window; 60 s
                // with no allowed result calls scanFail.
                armNewDeviceConnectionTimer(60 * 1000);
            }
        }
    };

    /**
     * Each arm cancels the earlier timer and starts a new Timer thread.
     */
    synchronized void armNewDeviceConnectionTimer(long millis) {
        if (newDeviceConnectFailTimer != null) {
            newDeviceConnectFailTimer.cancel();
        }
        newDeviceConnectFailTimer = new Timer();
        newDeviceConnectFailTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "DeviceConnectFail");
                scanFail();
            }
        }, millis);
    }

    synchronized void armNewDeviceProgressTimer(long millis) {
        if (newDeviceProgressFailTimer != null) {
            newDeviceProgressFailTimer.cancel();
        }
        newDeviceProgressFailTimer = new Timer();
        newDeviceProgressFailTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "DeviceProgressFail");
                // This runs on the timer thread, so it takes the same lock as the scan callback.
                synchronized (RcuScanner.this) {
                    if (newDeviceConnectFailTimer != null) {
                        newDeviceConnectFailTimer.cancel();
                        newDeviceConnectFailTimer = null;
                    }
                    mChecking = false;
                    RcuNative.onNewDeviceCheckingFail();
                    mNewDevice = null;
                    mListener.onDeviceCheckFailed();
                }

            }
        }, millis);
    }

    private void stopScanImpl() {
        Log.d(TAG, "stopLeScan");
        mScanner.stopScan(mScanCallback);
    }

    /**
     * Ends the scan through the failure path, so the listener gets onScanFailed.
     */
    public void forceStop() {
        scanFail();
    }

    // Walks the advertising data structures and returns the first byte of the
    // manufacturer-specific data (type 0xFF), or -1 if there is none.
    public byte getSecretKey(byte[] data) {
        if (data == null) {
            return -1;
        }
        int length = data.length;
        int i = 0;
        byte type;
        byte ad_length;
        while (i < length) {
            // Each structure starts with a length byte that covers its type byte and its data.
            ad_length = data[i++];
            if (ad_length == 0) {
                break;
            } else {
                if (i >= length) {
                    break;
                }
                type = data[i++];
                if (type == (byte) 0xFF) {
                    if (i >= length) {
                        break;
                    }
                    return data[i];
                } else if (type == 0) {
                    break;
                }
                // The length is read as unsigned, minus the type byte already read. For
                // {0x02,0x01,0x06,0x03,0xFF,0x2A}, the first structure skips to index 3, and the
                // next one returns 0x2A.
                i += (ad_length & 0xFF) - 1;
            }
        }
        return -1;
    }

    public boolean isAllowedDevice(BluetoothDevice device) {
        // A device with no name is rejected.
        return device != null && device.getName() != null && (device.getName().startsWith(mDeviceNamePrefix) || device.getName().startsWith("SPB DFU"));
    }

    public boolean isScanning() {
        return mScanning;
    }

    public void startChecking() {
        Log.d(TAG, "startChecking");
        mChecking = true;
    }

    public void startScan(byte secretKey, long duration) {
        Log.d(TAG, "startScan " + mScanning);
        // A call while scanning is ignored, so the running scan keeps its original key and
        // duration.
        if (mScanning) {
            return;
        }
        mDeviceFound = false;
        mChecking = false;
        mNewDevice = null;
        mDuration = duration;
        mSecretKey = secretKey;

        if (!mBtAdapter.isEnabled()) {
            Log.w(TAG, "startScan. BluetoothAdapter not initialized");
            // The restart is deferred until the adapter is on. mScanning stays false, so the
            // retried startScan isn't blocked.
            mBtAdapter.enable();
            startScanDelayed();
        }
        else
        {
            Log.d(TAG, "do startScan");
            mScanning = true;
            // The adapter returns no LE scanner while it is off, as it may have been at construction.
            mScanner = mBtAdapter.getBluetoothLeScanner();
            mScanner.startScan(mFilters, mSettings, mScanCallback);
        }
    }

    public void stopScan() {
        // This guard makes the stop run only for a scan that was actually started, even though
        // scanFail and the callback can both reach it.
        if (mScanning) {
            Log.d(TAG, "stopScan");
            mScanning = false;
            stopScanImpl();
        }
    }
}
