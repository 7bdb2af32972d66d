package c.a.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidHost;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Stand-in for an outside Bluetooth settings library's HID host profile (see d_2).
 */
public class c_2 extends d_2 {
    public c_2(Context context, BluetoothAdapter adapter) {
        super(context, adapter, BluetoothProfile.HID_HOST);
    }

    @Override
    protected boolean connect(BluetoothProfile proxy, BluetoothDevice device) {
        return ((BluetoothHidHost) proxy).connect(device);
    }

    @Override
    protected boolean disconnect(BluetoothProfile proxy, BluetoothDevice device) {
        return ((BluetoothHidHost) proxy).disconnect(device);
    }
}
