/*
 * Runs device-level operations for the app through an Activity context. A receiver registered in
 * the constructor starts a standby countdown when HDMI is unplugged and cancels it on any later
 * HDMI event. close and restart run on the Activity's UI thread and end the process. goToStandby
 * tries a chain of standby methods on a background thread. The rest read a firmware property, set
 * the dumpable flag through native code, and clear one package's data.
 */
package com.talnemex.bstb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class PlatformHelper {
    private static final String ACTION_HDMI_HW_PLUGGED = "android.intent.action.HDMI_HW_PLUGGED";
    private static final String EXTRA_HDMI_HW_PLUGGED_STATE = "state";
    private static final String TAG = "PlatformHelper";

    private BroadcastReceiver mReceiver;
    private Timer mHDMIStandbyTimer;
    /**
     * Milliseconds. 0 or less disables standby on unplug, and a change applies only to unplug
     * events received afterwards.
     */
    private int mHDMIStandbyTimeout;
    private Context mContext;

    public PlatformHelper(Context context, int hdmiStandbyTimeout) {

        Log.d(TAG, "init");

        mContext = context;
        mHDMIStandbyTimeout = hdmiStandbyTimeout;
        Log.d(TAG, "HDMI timeout: " + hdmiStandbyTimeout);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(ACTION_HDMI_HW_PLUGGED, intent.getAction())) {
                    // A missing "state" extra reads as false, which counts as unplugged.
                    final boolean hdmiPlugged = intent.getExtras().getBoolean(EXTRA_HDMI_HW_PLUGGED_STATE);
                    Log.d(TAG, "HDMI plugged: " + hdmiPlugged);
                    // Every HDMI event cancels the pending countdown, so with a 60000 ms timeout,
                    // replugging 20 s after an unplug prevents standby, and a new unplug restarts
                    // the full minute.
                    if (mHDMIStandbyTimer != null) {
                        mHDMIStandbyTimer.cancel();
                        mHDMIStandbyTimer.purge();
                        mHDMIStandbyTimer = null;
                    }
                    if (!hdmiPlugged && mHDMIStandbyTimeout > 0) {
                        mHDMIStandbyTimer = new Timer();
                        mHDMIStandbyTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.d(TAG, "HDMI standby timer fired");
                                goToStandby();
                            }
                        }, mHDMIStandbyTimeout);
                    }
                }
            }
        };
        Log.d(TAG, "Register Reciever");
        mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_HDMI_HW_PLUGGED));
    }

    public void close() {
        // The cast requires the constructor's context to be an Activity.
        final Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Close app from ui");
                activity.moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
    }

    public String getFirmwareVersion() {
        return BSTBDevice.getProp(mContext, "ro.build.id");
    }

    /**
     * Builds the app's launch intent, falling back to the leanback one, and starts it in a fresh
     * task. An alarm set 100 ms ahead fires that intent, and then all activities are finished and
     * the VM exits, so the app restarts in a new process. Exceptions are only printed.
     */
    public void restart() {
        try {
            final Activity activity = (Activity) mContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context context = activity.getBaseContext();
                        PackageManager packageManager = activity.getPackageManager();
                        String packageName = activity.getPackageName();
                        Intent startIntent = packageManager.getLaunchIntentForPackage(packageName);
                        if (startIntent == null) {
                            startIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
                        }
                        int pendingIntentId = 123456;
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has the
                        // same request code.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentId, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                        activity.finishAffinity();
                        Runtime.getRuntime().exit(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHDMIStandby(int timeout) {
        mHDMIStandbyTimeout = timeout;
    }

    public void stop() {

        if (mReceiver == null) {
            Log.d(TAG, "mReceiver == null");
            return;
        }

        try {
            Log.d(TAG, "Success unregisterReceiver");

            mContext.unregisterReceiver(mReceiver);

        } catch (Exception ex) {
            Log.d(TAG, "catch Exception");
        }
    }

    /**
     * Calls PowerManager.goToSleep(long) through reflection with the current uptime. It returns
     * false when the method is missing, inaccessible or throws.
     */
    public static boolean goToSleep(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            Method m = pm.getClass().getMethod("goToSleep", long.class);
            m.invoke(pm, SystemClock.uptimeMillis());
            return true;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts an su shell, writes the command logged as the power key plus exit to its input, and
     * waits. true means the shell finished without an I/O error or interruption.
     */
    private boolean goToStandbyTry1() {
        Log.d(TAG, "Sending power key");

        try {
            Process process = Runtime.getRuntime().exec("su");
            OutputStream outputStream = process.getOutputStream();
            outputStream.write(("input keyevent 26" + "\n").getBytes());
            outputStream.write(("exit" + "\n").getBytes());
            outputStream.flush();
            process.waitFor();
            process.destroy();
        } catch (InterruptedException | IOException e) {
            Log.d(TAG, "goToStandby error: " + e.getMessage());
            return false;
        }
        return true;
    }

    private boolean goToStandbyTry2() {
        try {
            // su -c takes the whole command as one argument.
            Process process = (new ProcessBuilder("su", "-c", "input keyevent 26")).start();
            process.waitFor();
            process.destroy();
        } catch (InterruptedException | IOException e) {
            Log.d(TAG, "goToStandby error: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The attempts block on waitFor, so they run on a new thread. || stops at the first one that
     * returns true, in this order: reflection, su via stdin, su -c.
     */
    public void goToStandby() {
        new Thread() {
            @Override
            public void run() {
                if (goToSleep(mContext) ||
                        goToStandbyTry1() ||
                        goToStandbyTry2()) {
                    Log.d(TAG, "Standby reached");
                } else {
                    Log.d(TAG, "Cannot go to standby. All attempts were unsuccessful");
                }
            }
        }.start();
    }

    public static native String getProductName();

    /**
     * Reads the constant from android.system.OsConstants by reflection, and a missing class or
     * field throws to the caller.
     */
    private static int get_PR_SET_DUMPABLE() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        Class<?> clazz = Class.forName("android.system.OsConstants");
        Field field = clazz.getField("PR_SET_DUMPABLE");
        return (Integer) field.get(null);
    }

    /**
     * Passes the constant and v to the native call; any exception, including a reflection failure,
     * is only printed.
     */
    public static void setDumpable(int v) {
        try {
            BSTBNative.setDumpable(get_PR_SET_DUMPABLE(), v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splitting on whitespace gives ProcessBuilder the separate arguments pm, clear and the
     * package name, with no shell involved. Success is logged once the process ends, whatever its
     * exit value.
     */
    static void clearUpdateCacheOnRedbox() {
        try {
            Log.d(TAG, "clearUpdateCacheOnRedbox start");

            String command = "pm clear com.adups.fota";
            Process process = (new ProcessBuilder(command.split("\\s+"))).start();
            process.waitFor();
            process.destroy();

            Log.d(TAG, "clearUpdateCacheOnRedbox success");

        } catch (InterruptedException | IOException e) {
            Log.d(TAG, "clearUpdateCacheOnRedbox error: " + e.getMessage());
        }
    }
}
