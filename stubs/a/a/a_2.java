package a.a;

import android.os.ParcelUuid;

/**
 * Stand-in for an outside Bluetooth settings library's UUID helper that BluetoothProfileManager
 * calls: whether a UUID array holds a UUID.
 */
public class a_2 {
    public static boolean a(ParcelUuid[] uuids, ParcelUuid uuid) {
        if (uuids == null) {
            return false;
        }
        for (ParcelUuid candidate : uuids) {
            if (candidate.equals(uuid)) {
                return true;
            }
        }
        return false;
    }
}
