/*
 * Wraps a handle to a native request so Java code can report the result back through callOnSuccess
 * and callOnFail. One lock guards the handle, so eraseHandle cannot change it while a callback is
 * passing it to native code.
 */
package com.talnemex.bstb;

import android.app.Activity;
import android.util.Log;

public class JNIJavaRequest {
    private static final String TAG = "JNIJavaRequest";

    private long m_Handle;
    private Object m_HandleLock = new Object();

    public JNIJavaRequest(long handle) {
        m_Handle = handle;
    }

    public void onSuccess() {
        synchronized (m_HandleLock) {
            Log.d(TAG, "onSuccess");
            callOnSuccess(m_Handle);
        }
    }

    public void onFail() {
        synchronized (m_HandleLock) {
            callOnFail(m_Handle);
        }
    }

    public long getHandle() {
        synchronized (m_HandleLock) {
            return m_Handle;
        }
    }

    public void eraseHandle() {
        synchronized (m_HandleLock) {
            Log.d(TAG, "eraseHandle");
            m_Handle = 0;
        }
    }

    /**
     * Posts the success callback to the UI thread. It skips the callback if the activity, which
     * must be a BSTBActivity, has been destroyed by the time the callback runs.
     */
    static void runOnUiThread(final Activity activity, final JNIJavaRequest req) {
        Log.d(TAG, "runOnUiThread");

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(!((BSTBActivity)activity).isBstbDestroyed()) {
                    req.onSuccess();
                } else {
                    Log.d(TAG, "BSTB was destroyed");
                }
            }
        });
    }

    native void callOnSuccess(long handle);
    native void callOnFail(long handle);
}
