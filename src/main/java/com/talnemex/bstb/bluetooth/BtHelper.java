/*
 * Connects the Android Bluetooth adapter to a native layer. One broadcast receiver takes
 * discovery, ACL connection, bond and UUID events, turns each into a DeviceInfo, and passes it to
 * static native methods along with mHandler. The class remembers the devices found since the last
 * startDiscovery and the last ACL state seen for each address; getDiscoveredDevices and
 * getBondedDevices read these back. Connect, disconnect and bond-state work goes through a
 * CachedBluetoothDeviceManager, which only acts on devices that createBond added earlier.
 * restartBtAdapter turns the adapter off, then polls on a timer before turning it back on.
 */
package com.talnemex.bstb.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BtHelper {

    private Context mContext;
    private BluetoothAdapter mBtAdapter;
    private long mHandler = 0;
    private final CachedBluetoothDeviceManager mCachedDeviceManager = new CachedBluetoothDeviceManager();
    private final Timer mRestartTimer = new Timer();
    /**
     * Filled by ACTION_FOUND broadcasts, cleared by startDiscovery and read by
     * getDiscoveredDevices.
     */
    List<BluetoothDevice> mDiscoveredDevices = new ArrayList<>();
    /**
     * Maps a device address to its last ACL state code. getBondedDevices reads a missing address
     * as DISCONNECTED.
     */
    Map<String, Integer> mConnectionStates = new HashMap<>();
    /**
     * These codes belong to this class. They go into mConnectionStates and
     * DeviceInfo.connectionState.
     */
    private static int DISCONNECTED = 0;
    private static int DISCONNECTING = 1;
    private static int CONNECTED = 2;

    /**
     * Which fields are filled depends on the event: a found device sets name and address, ACL
     * events set address and connectionState, a bond change sets device, address and bondState.
     * Int fields left unset stay 0, which is the same value as DISCONNECTED.
     */
    public class DeviceInfo {
        public String name;
        public String address;
        public int connectionState;
        public int bondState;
        public BluetoothDevice device;
    }

    private static final String TAG = "BtHelper";

    /**
     * Throws RuntimeException when either the Bluetooth service or its adapter is unavailable. The
     * receiver is registered before the profile manager is created.
     */
    public BtHelper(Context context) {
        mContext = context;
        mBtManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBtManager == null) {
            throw new RuntimeException("Failed to get Bluetooth system service");
        }
        mBtAdapter = mBtManager.getAdapter();
        if (mBtAdapter == null) {
            throw new RuntimeException("Failed to get Bluetooth adapter");
        }
        initDiscoveryReceiver();
        mBtProfileManager  = new BluetoothProfileManager(mContext, mBtAdapter, mConnectionListener);
    }

    /**
     * This listener is given to BluetoothProfileManager. Every callback has an empty body, so
     * events reported through it change nothing in this class.
     */
    private BluetoothProfileManager.ConnectionListener mConnectionListener = new BluetoothProfileManager.ConnectionListener() {
        @Override
        public void onServiceConnected() {
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onDeviceConnected(String address) {
        }

        @Override
        public void onDeviceDisconnected(String address) {
        }
    };

    /**
     * getRemoteDevice throws IllegalArgumentException for an address that is not well formed. The
     * boolean result from the cached manager is dropped; it is false unless createBond added the
     * device first.
     */
    public void connectDevice(String address) {
        Log.d(TAG, "connect device");
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "failed to get remote device " + address);
        }

        mCachedDeviceManager.connectDevice(device);
    }

    /**
     * The device is put in the cache before bonding starts. That way the bond-state and UUID
     * broadcasts that follow find its entry.
     */
    public void createBond(String address) {
        Log.d(TAG, "create bond");
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "failed to get remote device " + address);
        }
        mCachedDeviceManager.addDevice(mContext, mBtAdapter, mBtProfileManager, device);

        device.createBond();
    }

    public void removeBond(String address) {
        Log.d(TAG, "remove bond");
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);

        try {
            // The method is called by reflection, so any lookup or invocation failure is only
            // printed and removeBond returns normally.
            Method m = BluetoothDevice.class.getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnectDevice(String address) {
        Log.d(TAG, "disconnect device");
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "failed to get remote device " + address);
        }

        // Like connectDevice, this only has an effect for devices that createBond added to the
        // cache.
        mCachedDeviceManager.disconnectDevice(device);
    }

    public void stopScan() {
        mBtAdapter.cancelDiscovery();
    }

    /**
     * Each callback takes mHandler as its first argument so the native side can tell which
     * receiver it came from.
     */
    private static native void onDeviceDiscovered(long hnd, DeviceInfo deviceInfo);
    private static native void onDiscoveryRunning(long hnd, boolean running);
    private static native void onConnectionStateChanged(long hnd, DeviceInfo deviceInfo);
    private static native void onBondingStateChanged(long hnd, DeviceInfo deviceInfo);

    private final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Log.d(TAG, "ACTION_DISCOVERY_STARTED");
                // Discovery start and finish are reported as running true and false.
                onDiscoveryRunning(mHandler, true);
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d(TAG, "ACTION_DISCOVERY_FINISHED");
                onDiscoveryRunning(mHandler, false);
            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                Log.d(TAG, "ACTION_FOUND");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    Log.w(TAG, "null found device!");
                    return;
                }
                // Discovery can report the same device more than once; the list keeps it once and
                // is cleared in startDiscovery.
                if (!mDiscoveredDevices.contains(device)) {
                    mDiscoveredDevices.add(device);
                }

                // The device stays in the discovered list even when it is not reported. Native
                // code is told only when both name and address are non-null, so a device with no
                // name is listed but not announced.
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.name = device.getName();
                deviceInfo.address = device.getAddress();

                if (deviceInfo.name != null && deviceInfo.address != null) {
                    onDeviceDiscovered(mHandler, deviceInfo);
                }

                Log.d(TAG, "Device name: " + intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d(TAG, "ACTION_STATE_CHANGED");
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Log.d(TAG, "ACTION_ACL_CONNECTED");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The state is recorded before the null check; setConnectionState skips null
                // devices itself.
                setConnectionState(device, CONNECTED);
                if (device == null) {
                    return;
                }
                Log.d(TAG, "device connected " + device.getName());
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.address = device.getAddress();

                // Only the address and state are set for ACL events; the name is left null.
                deviceInfo.connectionState = CONNECTED;
                onConnectionStateChanged(mHandler, deviceInfo);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                Log.d(TAG, "ACTION_ACL_DISCONNECT_REQUESTED");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                setConnectionState(device, DISCONNECTING);
                if (device == null) {
                    return;
                }
                Log.d(TAG, "device disconnecting " + device.getName());
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.address = device.getAddress();
                deviceInfo.connectionState = DISCONNECTING;
                onConnectionStateChanged(mHandler, deviceInfo);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Log.d(TAG, "ACTION_ACL_DISCONNECTED");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                setConnectionState(device, DISCONNECTED);
                if (device == null) {
                    return;
                }
                Log.d(TAG, "device disconnected" + device.getName());
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.address = device.getAddress();
                deviceInfo.connectionState = DISCONNECTED;
                onConnectionStateChanged(mHandler, deviceInfo);
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                Log.d(TAG, "ACTION_BOND_STATE_CHANGED");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing extra gives Integer.MIN_VALUE. That matches no case below but is still
                // forwarded as the bond state.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        Log.d(TAG, "BOND_NONE");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(TAG, "BOND_BONDING");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(TAG, "BOND_BONDED");
                        break;
                }
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.device = device;
                deviceInfo.address = device.getAddress();
                deviceInfo.bondState = bondState;
                // Native code is told first, then the cache. The cache updates only an entry that
                // createBond added.
                onBondingStateChanged(mHandler, deviceInfo);
                mCachedDeviceManager.onBondingStateChanged(device, bondState);
            } else if (action.equals(BluetoothDevice.ACTION_UUID)) {
                Log.d(TAG, "ACTION_UUID");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // UUID changes go only to the cache; native code gets no callback for them.
                mCachedDeviceManager.onUuidChanged(device);
           }
        }
    };

    private IntentFilter mIntentFilter;

    private BluetoothProfileManager mBtProfileManager;

    private BluetoothManager mBtManager;

    /**
     * Each action added here has its own branch in onReceive, but ACTION_STATE_CHANGED is only
     * logged.
     */
    private void initDiscoveryReceiver() {
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_UUID);
        mContext.registerReceiver(mDiscoveryReceiver, mIntentFilter);
    }

    /**
     * Any running scan is cancelled and the found list is cleared first, so results from an
     * earlier scan are dropped. Returns whatever the adapter reports for starting the new scan.
     */
    public boolean startDiscovery() {
        if (mBtAdapter.isDiscovering()) {
            Log.d(TAG,"Cancel already running discovery");
            mBtAdapter.cancelDiscovery();
        }
        mDiscoveredDevices.clear();
        return mBtAdapter.startDiscovery();
    }

    /**
     * Builds a new snapshot on each call. Connection state comes from the last ACL broadcast seen
     * for the address, or DISCONNECTED if none was seen; bondState is left at 0.
     */
    List<DeviceInfo> getBondedDevices() {
        List<DeviceInfo> devices = new ArrayList<> ();
        Log.d(TAG, "getBondedDevices:");
        Set<BluetoothDevice> bonded_devices = mBtAdapter.getBondedDevices();
        for(BluetoothDevice device: bonded_devices) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.name = device.getName();
            deviceInfo.address = device.getAddress();
            Integer connectionState = mConnectionStates.get(deviceInfo.address);
            if (connectionState == null) {
                connectionState = DISCONNECTED;
            }
            deviceInfo.connectionState = connectionState;
            deviceInfo.device = device;
            Log.d(TAG,"Device name: " + deviceInfo.name + " address: " + deviceInfo.address + " state: " + deviceInfo.connectionState);
            devices.add(deviceInfo);
        }
        return devices;
    }

    /**
     * Only name, address and device are filled; connectionState stays at its default 0, which
     * equals DISCONNECTED.
     */
    List<DeviceInfo> getDiscoveredDevices() {

        List<DeviceInfo> devices = new ArrayList<> ();
        Log.d(TAG, "getDiscoveredDevices:");
        for(BluetoothDevice device: mDiscoveredDevices) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.name = device.getName();
            deviceInfo.address = device.getAddress();
            deviceInfo.device = device;
            Log.d(TAG,"Device name: " + deviceInfo.name + " address: " + deviceInfo.address);
            devices.add(deviceInfo);
        }
        return devices;
    }

    /**
     * java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so a
     * restart that needs a delay cannot run after this. unregisterReceiver throws if the receiver
     * is not registered; that is caught, so a second stop only logs.
     */
    public void stop() {
        mRestartTimer.cancel();
        try {
            mContext.unregisterReceiver(mDiscoveryReceiver);
            Log.d(TAG,"Success unregisterReceiver");
        } catch(Exception e ) {
            Log.d(TAG,"catch Exception");
        }
    }

    /**
     * A later state for the same address overwrites the earlier one.
     */
    void setConnectionState(BluetoothDevice device, int connectionState) {
        if (device == null) {
            Log.w(TAG, "null device!");
            return;
        }
        mConnectionStates.put(device.getAddress(), connectionState);
    }

    /**
     * disable() returns before the adapter is actually off, so right after it the adapter usually
     * still reports enabled and the polling path runs. If it already reports disabled, it is
     * re-enabled at once.
     */
    public void restartBtAdapter() {
        Log.d(TAG, "restartBtAdapter");
        if (mBtAdapter == null) {
            return;
        }

        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        Log.d(TAG, "disable bt adapter");
        mBtAdapter.disable();
        if (mBtAdapter.isEnabled()) {
            delayedStartBtAdapter();
        } else {
            Log.d(TAG, "instant enable bt adapter");
            mBtAdapter.enable();
        }
    }

    /**
     * Checks every 500 ms on the timer thread and calls enable once the adapter reports disabled.
     * For example, if turning off takes 1.2 s, checks run at 0, 0.5, 1.0 and 1.5 s, and enable is
     * called at about 1.5 s.
     */
    private void delayedStartBtAdapter() {
        Log.d(TAG, "delayed start bt adapter");
        if (mBtAdapter.isEnabled()) {
            mRestartTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "delayed start timer");
                    delayedStartBtAdapter();
                }
            }, 500);
        } else {
            Log.d(TAG, "enable bt adapter");
            mBtAdapter.enable();
        }
    }

}
