package androidx.core.app;

import android.app.Activity;

/**
 * Stand-in for the support library's permission helper that RequestPermissionActivity calls; it
 * hands the request on to the framework's Activity.requestPermissions.
 */
public class a_2 {
    public interface b_2 {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
