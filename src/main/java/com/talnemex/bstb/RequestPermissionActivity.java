/*
 * Asks for runtime permissions named in the launching intent and reports the result for one
 * request code. onCreate reads the CODE and PERMISSIONS extras and passes them to a_2.a, or
 * finishes at once when there is nothing to request. For request code 1001, the result handler
 * broadcasts PERMISSIONS_FOR_WIFI_CHANGED with a boolean "status" extra and finishes. Results for
 * any other code send nothing and leave the activity open.
 */
package com.talnemex.bstb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.a_2;

public class RequestPermissionActivity extends Activity implements a_2.b_2 {
    public static String PERMISSIONS_FOR_WIFI_CHANGED = "com.talnemex.bstb.action.wifi_changed";
    private static String TAG = "RequestPermissionActivity";
    public static String CODE = "code";
    public static String PERMISSIONS = "permissions";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        int code = getIntent().getIntExtra(CODE, -1);
        String[] permissions = getIntent().getStringArrayExtra(PERMISSIONS);

        // A missing code extra reads as -1, and both that and an empty permission array end the
        // activity without a request.
        if (code == -1 || permissions.length == 0) {
            finish();
        } else {
            Log.d(TAG, "ActivityCompat.requestPermissions");
            a_2.a(this, permissions, code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1001: {
                boolean granted = false;
                // One granted entry is enough for true; an empty grantResults array gives false.
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                        break;
                    }
                }

                Intent intent = new Intent(PERMISSIONS_FOR_WIFI_CHANGED);
                intent.putExtra("status", granted);
                sendBroadcast(intent);
                finish();
            }
        }
    }
}
