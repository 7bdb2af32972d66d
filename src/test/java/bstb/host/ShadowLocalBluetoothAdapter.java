package bstb.host;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Test shadow of the local Bluetooth adapter that also answers the adapter's own service UUIDs,
 * which Robolectric's adapter has none of, and that can turn off later than asked, as a real
 * adapter does.
 */
@Implements(BluetoothAdapter.class)
public class ShadowLocalBluetoothAdapter extends ShadowBluetoothAdapter {
    /**
     * Static and null by default, and it persists between tests until reset.
     */
    public static ParcelUuid[] sUuids;
    public static boolean sDisableLater;

    @Implementation
    protected ParcelUuid[] getUuids() {
        return sUuids;
    }

    @Implementation
    @Override
    protected boolean disable() {
        // With sDisableLater set, reports the request as taken but skips super, so the adapter
        // stays on.
        return sDisableLater || super.disable();
    }
}
