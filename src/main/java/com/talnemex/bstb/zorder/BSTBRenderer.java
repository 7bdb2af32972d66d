/*
 * GLSurfaceView renderer that drives the native BSTB engine. Each frame dispatches queued input
 * and then draws, and surface changes initialise or reinitialise the engine.
 */
package com.talnemex.bstb.zorder;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.talnemex.bstb.BSTBActivity;
import com.talnemex.bstb.BSTBApplication;
import com.talnemex.bstb.BSTBNative;
import com.talnemex.bstb.InputWrapper;
import com.talnemex.bstb.PlatformHelper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BSTBRenderer implements GLSurfaceView.Renderer{

    private static String TAG = "BSTBRenderer";
    private BSTBGLSurfaceView mView;
    private int mWidth = 0;
    private int mHeight = 0;
    private Context mContext;

    public BSTBRenderer(Context context, BSTBGLSurfaceView view) {
        mView = view;
        mContext = context;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        InputWrapper.getInstance().dispatchEvents();
        BSTBNative.drawBSTBFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(TAG, "onSurfaceChanged " + width + "x" + height);

        // The first call with a nonzero size, while mWidth and mHeight are 0, takes the else
        // branch and initialises. For example, 1920x1080 then 1280x720 initialises once at
        // 1920x1080. The second call enters this branch because the stored size is nonzero, and it
        // reinitialises at the new size only if the activity reports BSTB destroyed, without
        // updating mWidth and mHeight.
        if (width == mWidth && height == mHeight || (mWidth != 0 && mHeight != 0)) {
            // mContext must be a BSTBApplication, or this cast throws ClassCastException.
            BSTBActivity activity = ((BSTBApplication) mContext).getActivity();
            if (activity.isBstbDestroyed()) {
                Log.d(TAG, "Reinit BSTB after it was destroyed");
                BSTBNative.clearBSTB();
                PlatformHelper.setDumpable(1);
                BSTBNative.initBSTB(width, height, mView.getHolder().getSurface());
                activity.setBstbDestroyed(false);
            }
            mView.onGlContextChangeComplete();
        } else {
            BSTBNative.clearBSTB();
            PlatformHelper.setDumpable(1);
            BSTBNative.initBSTB(width, height, mView.getHolder().getSurface());
            mWidth = width;
            mHeight = height;
        }

        InputWrapper.getInstance().setInitialized(true);
        Log.d(TAG, "onSurfaceChanged complete");
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.w(TAG, "onSurfaceCreated");
        BSTBActivity activity = ((BSTBApplication) mContext).getActivity();
        // A new GL context is reported to native code only while BSTB is not destroyed; after a
        // destroy, onSurfaceChanged reinitialises instead.
        if (!activity.isBstbDestroyed()) {
            BSTBNative.glContextChanged();
        }
    }
}
