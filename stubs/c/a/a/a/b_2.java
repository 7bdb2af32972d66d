package c.a.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Stand-in for an outside Bluetooth settings library's headset profile (see d_2).
 */
public class b_2 extends d_2 {
    public b_2(Context context, BluetoothAdapter adapter) {
        super(context, adapter, BluetoothProfile.HEADSET);
    }

    @Override
    protected boolean connect(BluetoothProfile proxy, BluetoothDevice device) {
        return ((BluetoothHeadset) proxy).connect(device);
    }

    @Override
    protected boolean disconnect(BluetoothProfile proxy, BluetoothDevice device) {
        return ((BluetoothHeadset) proxy).disconnect(device);
    }
}
