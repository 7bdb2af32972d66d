/*
 * Exercises platform helpers under Robolectric: HDMI plug broadcasts driving a standby timer, the
 * firmware version and dumpable call, launching and uninstalling other packages,
 * drawable-to-bitmap conversion, dispatch of UI-thread requests, and the runtime-permission
 * screen. Native and callback entry points are replaced by shadow classes. Each shadow records its
 * calls as strings in a static CALLS list, and tests assert on those lists. setUp clears all three
 * lists so entries never carry from one test into the next. The timer test reads log output back
 * through ShadowLog instead.
 */
package com.talnemex.bstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;

import bstb.host.ShadowAppServiceHelper;
import bstb.host.ShadowBSTBNative;
import bstb.host.ShadowJNIJavaRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBSTBNative.class, ShadowAppServiceHelper.class, ShadowJNIJavaRequest.class})
public class PlatformTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowBSTBNative.CALLS.clear();
        ShadowAppServiceHelper.CALLS.clear();
        ShadowJNIJavaRequest.CALLS.clear();
    }

    @Test
    public void hdmiUnplugArmsTheStandbyTimerAndAPlugCancelsIt() throws Exception {
        PlatformHelper helper = new PlatformHelper(mApp, 50);
        hdmi(false);
        hdmi(true);
        // Sleeping 300 ms gives a timer armed by the first unplug time to fire if the plug had not
        // cancelled it, so the next assertion proves the cancel.
        Thread.sleep(300);
        assertFalse(logged("HDMI standby timer fired"));

        hdmi(false);
        // Polls up to 300 times at 10 ms, about 3 s, and stops early on either outcome message, so
        // the test passes whether or not standby itself succeeds on the host; only the timer
        // firing is asserted.
        for (int i = 0; i < 300 && !logged("Standby reached") && !logged("Cannot go to standby"); i++) {
            Thread.sleep(10);
        }
        assertTrue(logged("HDMI standby timer fired"));
        helper.stop();
    }

    @Test
    public void firmwareVersionAndDumpable() {
        // On the host the firmware version is expected to be exactly what Robolectric reports as
        // Build.ID.
        assertEquals(Build.ID, new PlatformHelper(mApp, 0).getFirmwareVersion());
        PlatformHelper.setDumpable(1);
        assertEquals(List.of("setDumpable 4 1"), ShadowBSTBNative.CALLS);
    }

    @Test
    public void launchAppStartsAnotherAppsLaunchIntent() {
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // Registers an activity with a MAIN/LAUNCHER filter so the package manager can resolve a
        // launch intent for this package; without the filter launchApp would find nothing to
        // start.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(other, launcher);
        AppServiceHelper helper = new AppServiceHelper(mApp);

        assertTrue(helper.launchApp("com.example.other"));
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(other, started.getComponent());
        // The helper holds the Application rather than an Activity, and starting an activity from
        // a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A package with no launch intent makes launchApp return false.
        assertFalse(helper.launchApp("com.example.missing"));
    }

    @Test
    public void deletePackageReportsTheObserversResult() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.other";
        shadowOf(mApp.getPackageManager()).installPackage(installed);
        AppServiceHelper helper = new AppServiceHelper(mApp);

        helper.deletePackage("com.example.other");
        // The result arrives through the uninstall observer, so nothing is reported until the
        // pending callbacks are run.
        assertTrue(ShadowAppServiceHelper.CALLS.isEmpty());
        shadowOf(mApp.getPackageManager()).doPendingUninstallCallbacks();
        helper.deletePackage("com.example.missing");
        shadowOf(mApp.getPackageManager()).doPendingUninstallCallbacks();
        // Results come back in call order: true for the installed package, false for the unknown
        // one.
        assertEquals(List.of("deleteResult true", "deleteResult false"), ShadowAppServiceHelper.CALLS);
    }

    @Test
    public void drawablesBecomeBitmaps() {
        Bitmap bitmap = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
        // A BitmapDrawable's own bitmap is returned as the same object, not redrawn.
        assertSame(bitmap, AppServiceHelper.drawableToBitmap(new BitmapDrawable(mApp.getResources(), bitmap)));
        AdaptiveIconDrawable icon = new AdaptiveIconDrawable(new BitmapDrawable(mApp.getResources(), bitmap),
                new BitmapDrawable(mApp.getResources(), bitmap));
        Bitmap rendered = AppServiceHelper.drawableToBitmap(icon);
        // A drawable without a backing bitmap is rendered into a new bitmap sized to its intrinsic
        // width.
        assertEquals(icon.getIntrinsicWidth(), rendered.getWidth());
        // A ColorDrawable reports no intrinsic size, and for it the conversion yields null.
        assertNull(AppServiceHelper.drawableToBitmap(new ColorDrawable(0xff00ff00)));
    }

    @Test
    public void requestOnUiThreadSucceedsUnlessBstbWasDestroyed() {
        // get() without setup() leaves the activity uncreated; only its destroyed flag is used
        // here.
        BSTBActivity activity = Robolectric.buildActivity(BSTBActivity.class).get();
        JNIJavaRequest request = new JNIJavaRequest(5);
        JNIJavaRequest.runOnUiThread(activity, request);
        activity.setBstbDestroyed(true);
        JNIJavaRequest.runOnUiThread(activity, request);
        request.eraseHandle();
        request.onFail();
        // The list must hold exactly these two entries. So the dispatch after
        // setBstbDestroyed(true) records neither success nor failure, and onFail after eraseHandle
        // reports handle 0 instead of 5.
        assertEquals(List.of("success 5", "fail 0"), ShadowJNIJavaRequest.CALLS);
    }

    @Test
    public void permissionScreenRequestsAndBroadcastsTheGrant() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        Intent intent = new Intent(mApp, RequestPermissionActivity.class)
                .putExtra(RequestPermissionActivity.CODE, 1001)
                .putExtra(RequestPermissionActivity.PERMISSIONS, permissions);
        // setup() drives the activity through creation, where it requests the permissions from its
        // extras under the CODE extra's request code and stays open awaiting the answer.
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.isFinishing());

        // Delivering a grant makes the activity broadcast PERMISSIONS_FOR_WIFI_CHANGED with status
        // true and finish.
        activity.onRequestPermissionsResult(1001, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent broadcast = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals(RequestPermissionActivity.PERMISSIONS_FOR_WIFI_CHANGED, broadcast.getAction());
        assertTrue(broadcast.getBooleanExtra("status", false));
        assertTrue(activity.isFinishing());

        Intent noCode = new Intent(mApp, RequestPermissionActivity.class);
        // Without a CODE extra the activity finishes straight away.
        assertTrue(Robolectric.buildActivity(RequestPermissionActivity.class, noCode).setup().get().isFinishing());
    }

    private void hdmi(boolean plugged) {
        // Idling the main looper after sending makes registered receivers handle the plug state
        // before the caller continues.
        mApp.sendBroadcast(new Intent("android.intent.action.HDMI_HW_PLUGGED").putExtra("state", plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A prefix match also accepts messages that carry extra detail after the expected
            // text.
            if (item.msg.equals(message) || item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }
}
