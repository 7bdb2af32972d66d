/*
 * Lets native code uninstall packages, launch apps and get icons as bitmaps. deletePackage calls
 * the PackageManager's hidden deletePackage method through reflection. Each outcome goes back
 * through the native onDeleteResult together with the current mHandler value. If the reflective
 * call throws, the failure is sent at once; otherwise PackageDeleteObserver sends the result when
 * the platform calls packageDeleted.
 */
package com.talnemex.bstb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class AppServiceHelper {
  private static final String TAG = "AppServiceHelper";
  /**
   * Whatever value this holds when a result arrives is passed back to onDeleteResult, so it has to
   * be set before deletePackage runs.
   */
  public long mHandler = 0;
  private Context mContext;
  private PackageDeleteObserver mObserver;

  AppServiceHelper(Context context) {
    mContext = context;
    try {
      // If creating the observer throws, the failure is only printed; mObserver stays null and is
      // still passed to deletePackage later.
      mObserver = new PackageDeleteObserver();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static final int DELETE_SUCCEEDED = 1;
  /**
   * Flag value passed as the third argument of the reflective deletePackage call.
   */
  public static final int DELETE_ALL_USERS = 2;

  static Bitmap drawableToBitmap (Drawable drawable) {
    try {
      if (drawable instanceof BitmapDrawable) {
        return ((BitmapDrawable) drawable).getBitmap();
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (drawable instanceof AdaptiveIconDrawable) {
          // An adaptive icon has no backing bitmap, so it is drawn at its intrinsic size onto a
          // new ARGB_8888 bitmap.
          Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
          drawable.draw(canvas);
          return bitmap;
        }
      }
    } catch(Throwable e) {
      e.printStackTrace();
    }
    // Null is returned for any other drawable type, for adaptive icons below API 26, and when
    // anything inside throws.
    return null;
  }

  void deletePackage(String packageName) {
    Log.d(TAG, "delete package " + packageName);

    try {
      PackageManager pm = mContext.getPackageManager();
      Class<?> clazz = pm.getClass();
      Method deleteMethod = clazz.getMethod("deletePackage", String.class, IPackageDeleteObserver.class, int.class);
      deleteMethod.invoke(mContext.getPackageManager(), packageName, mObserver, DELETE_ALL_USERS);
      // On success the result is not reported here; it arrives later through the observer.
      return;
    } catch (SecurityException s) {
      Log.w(TAG, "deletePackage SecurityException: " + s.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      Log.w(TAG, "deletePackage Exception: " + e.getMessage());
    }

    // Reached only when the reflective lookup or call threw.
    onDeleteResult(mHandler, false);
  }

  boolean launchApp(String packageName) {
    Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);

    if (intent != null) {
      // startActivity from a Context that may not be an Activity needs FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);

      return true;
    } else {
      Log.w(TAG, "Failed to get launch intent for package " + packageName);

      return false;
    }
  }

  native void onDeleteResult(long handler, boolean result);

  class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
    @Override
    public void packageDeleted(String packageName, int resultCode) {
      Log.d(TAG, "AppService: package: " + packageName + " code: " + resultCode);
      // Only result code 1 counts as success; every other code is reported as false.
      onDeleteResult(mHandler, resultCode == DELETE_SUCCEEDED);
    }
  }
}
