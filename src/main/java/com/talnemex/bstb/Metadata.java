/*
 * Reads the app's manifest meta-data once and caches the skin name and mode in static fields that
 * the two public getters return. Each getter first calls getMetaData, which does the lookup only
 * on its first call, so later calls just return the cached values. When a key is absent its
 * default is used, for example "FlippingBoards" for the skin.
 */
package com.talnemex.bstb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Metadata {
    private static String skinName;
    private static String mode;
    private static boolean gotMetadata = false;

    private static String getValue(ApplicationInfo appInfo, String key, String dflt) {
        // With no meta-data in the manifest the bundle is null, and the default is returned.
        Object v = (appInfo.metaData != null) ? appInfo.metaData.get(key) : null;
        if (v != null) {
            return (String) v;
        }
        return dflt;
    }

    private static void getMetaData(Context context) {
        if (gotMetadata) {
            return;
        }
        // The flag is set before the lookup, so a failed package lookup is never retried and both
        // getters keep returning null afterwards.
        gotMetadata = true;
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("BSTB", "Failed to get application metadata");
            return;
        }
        // If the skin key is missing, the default is stored, so the log below still prints a name.
        skinName = getValue(appInfo, "BstbSkin", "FlippingBoards");
        mode = getValue(appInfo, "BstbMode", "app");
        Log.i("BSTB", "Skin name: " + skinName);
        Log.i("BSTB", "Mode: " + mode);
    }

    public static String getSkinName(Context context) {
        getMetaData(context);
        return skinName;
    }

    public static String getMode(Context context) {
        getMetaData(context);
        return mode;
    }
}
