/*
 * Clears the app's stored data. On KitKat and later it asks ActivityManager to clear all user
 * data, and clearCache runs only when that call is unavailable or returns false.
 */
package com.talnemex.bstb;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class AppDataCleaner {
  private static final String TAG = "AppDataCleaner";

  public static void clearApplicationData(Context context) {
    Log.i(TAG, "clearApplicationData");
    boolean needDeleteCache = true;
    if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      boolean result = am.clearApplicationUserData();
      Log.d(TAG, "clearApplicationData succeed: " + result);
      if (result) {
        needDeleteCache = false;
      }
    }
    if (needDeleteCache) {
      clearCache(context);
    }
  }

  public static void clearCache(Context context) {
    Log.i(TAG, "clearCache");
    File cacheDir = context.getCacheDir();
    // The cache directory's parent is the app's data directory, so the scan covers every entry
    // there, not only the cache.
    File dataDir = new File(cacheDir.getParent());
    if (dataDir.exists()) {
      for (String i : dataDir.list()) {
        // Every top-level entry except lib goes to deleteFile.
        if (!i.equals("lib"))
          deleteFile(new File(dataDir, i));
      }
    }
  }

  private static boolean deleteFile(File file) {
    boolean isSucceeded = true;
    if (file != null) {
      Log.i(TAG, "Deleting cache file: " + file.toString());
      if (file.isDirectory()) {
        String[] filesList = file.list();
        for (String i : filesList) {
          boolean result = deleteFile(new File(file, i));
          // Once any child fails the flag stays false; child results true, false, true give false.
          // A plain file reports what File.delete returns.
          if (!result || !isSucceeded)
            isSucceeded = false;
          else
            isSucceeded = true;
        }
      } else
        isSucceeded = file.delete();
    }
    return isSucceeded;
  }
}
