package c.a.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Stand-in for an outside Bluetooth settings library's profile type, which no registry serves: it
 * obtains the profile's proxy from the adapter and connects or disconnects devices through it.
 */
public abstract class d_2 implements BluetoothProfile.ServiceListener {
    private BluetoothProfile mProxy;

    protected d_2(Context context, BluetoothAdapter adapter, int profile) {
        adapter.getProfileProxy(context, this, profile);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        mProxy = proxy;
    }

    @Override
    public void onServiceDisconnected(int profile) {
        mProxy = null;
    }

    /** Whether the proxy took the connect request; false while no proxy is bound. */
    public boolean connect(BluetoothDevice device) {
        return mProxy != null && connect(mProxy, device);
    }

    /** Whether the proxy took the disconnect request; false while no proxy is bound. */
    public boolean disconnect(BluetoothDevice device) {
        return mProxy != null && disconnect(mProxy, device);
    }

    protected abstract boolean connect(BluetoothProfile proxy, BluetoothDevice device);

    protected abstract boolean disconnect(BluetoothProfile proxy, BluetoothDevice device);
}
