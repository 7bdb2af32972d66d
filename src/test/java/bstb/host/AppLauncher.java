package bstb.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher does: resolves the manifest's LAUNCHER activity and starts it,
 * following a hand-over to the splash screen until its activity is back on screen.
 */
public final class AppLauncher {
    /**
     * Static, so it spans tests until closeAll empties it. Kept in start order.
     */
    private static final List<ActivityController<? extends Activity>> sStarted = new ArrayList<>();

    private AppLauncher() {}

    /** The activities started so far, in order, by their simple names. */
    public static List<String> started() {
        List<String> names = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : sStarted) {
            names.add(controller.get().getClass().getSimpleName());
        }
        return names;
    }

    /**
     * Closes every activity started here that is still open, as the system does when the app is
     * left; the app's singletons then hold no views of a closed activity.
     */
    public static void closeAll() {
        // Iterates a copy, so sStarted is already empty while the activities are being closed.
        List<ActivityController<? extends Activity>> started = new ArrayList<>(sStarted);
        sStarted.clear();
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) {
                // A finishing activity, such as one that finished in onCreate and so was never
                // started, gets only destroy.
                if (controller.get().isFinishing()) {
                    controller.destroy();
                } else {
                    controller.pause().stop().destroy();
                }
            }
        }
    }

    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As a device does on install, grant the manifest's normal permissions; at target SDK 28
        // the framework checks BLUETOOTH when BtHelper asks for the profile proxies.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Throws if the manifest has no LAUNCHER activity in this package.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
        Activity activity = start(main);
        Intent next = shadowOf(app).getNextStartedActivity();
        // A hand-over looks like this: the first activity finished in onCreate and left a start
        // request behind.
        if (activity.isFinishing() && next != null) {
            Activity splash = start(next);
            File marker = new File(app.getFilesDir(), ".copied");
            // Waits up to 500 × 10 ms, about 5 s, idling the main looper so the splash's
            // runOnUiThread post runs.
            for (int i = 0; i < 500 && !splash.isFinishing(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!marker.exists()) {
                throw new IllegalStateException("assets were not copied");
            }
            // This is the activity the splash started just before finishing.
            activity = start(shadowOf(app).getNextStartedActivity());
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component. An implicit intent has no component to load.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, intent).create();
        sStarted.add(controller);
        // As on a device, an activity that finishes in onCreate is neither started nor resumed.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }
}
