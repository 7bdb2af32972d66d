package c.b.a;

import android.app.Activity;

/**
 * Plain stand-in for an outside SDK's start call that BSTBActivity.onCreate makes. The SDK is not
 * served by any registry; starting it here does nothing.
 */
public class g {
    public static void a(Activity activity) {
    }
}
