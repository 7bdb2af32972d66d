/*
 * Splash activity that starts the shared AssetCopyManager for the skin named in Metadata. When the
 * copy listener fires, it starts BSTBActivity and finishes itself.
 */
package com.talnemex.bstb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Shown while the skin's assets are copied to the filesystem; hands back to BSTBActivity once
 * they are in place.
 */
public class SplashScreen extends Activity {
    private static final String TAG = "SplashScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AssetCopyManager copyManager = AssetCopyManager.instance();
        copyManager.initialize(this, Metadata.getSkinName(this));
        copyManager.copy(new AssetCopyManager.Listener() {
            @Override
            public void onAssetsCopied() {
                // The listener thread is not fixed, so starting the activity and finishing go
                // through runOnUiThread; on the UI thread this runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Assets copied, starting BSTBActivity");
                        startActivity(new Intent(SplashScreen.this, BSTBActivity.class));
                        // Finishing drops the splash screen from the back stack, so Back does not
                        // return to it.
                        finish();
                    }
                });
            }
        });
    }
}
