package c.a.a.a;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothUuid;
import android.content.Context;
import android.os.ParcelUuid;

/**
 * Stand-in for an outside Bluetooth settings library's A2DP profile (see d_2).
 */
public class a_2 extends d_2 {
    /** The audio-sink UUID that marks a device for this profile. */
    public static final ParcelUuid h = BluetoothUuid.A2DP_SINK;

    public a_2(Context context, BluetoothAdapter adapter) {
        super(context, adapter, BluetoothProfile.A2DP);
    }

    @Override
    protected boolean connect(BluetoothProfile proxy, BluetoothDevice device) {
        return ((BluetoothA2dp) proxy).connect(device);
    }

    @Override
    protected boolean disconnect(BluetoothProfile proxy, BluetoothDevice device) {
        return ((BluetoothA2dp) proxy).disconnect(device);
    }
}
