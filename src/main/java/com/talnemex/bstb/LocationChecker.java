/*
 * Reports whether device location is turned on and opens the system screen where the user can turn
 * it on.
 */
package com.talnemex.bstb;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;

public class LocationChecker {
	private static final String TAG = "LocationChecker";
	
	public static boolean isLocationEnabled(Context context) {
	    // API 19 and later expose a single location mode. Older versions store the allowed
	    // providers as a string, which is empty when none is allowed.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        // This is new method provided in API 19
	        int locationMode = 0;
		try {
			locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	    } else {
	        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	        return !TextUtils.isEmpty(locationProviders);
	    }
	}
    
	public static void launchLocationEnabler(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// NEW_TASK is needed when the context is not an Activity. REORDER_TO_FRONT brings an
		// existing settings screen forward.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}
}
