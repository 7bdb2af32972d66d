/*
 * GLSurfaceView that hosts the native BSTB renderer on an OpenGL ES 2.0 context with a translucent
 * RGBA surface. It also bridges UI-thread events to the GL thread: destroy requests are queued as
 * GL events, and a home press is remembered in a flag and replayed as a key down and up once
 * BSTBRenderer reports the GL context change finished. Surface destruction marks InputWrapper
 * uninitialised until onSurfaceChanged sets it again.
 */
package com.talnemex.bstb.zorder;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.talnemex.bstb.BSTBNative;
import com.talnemex.bstb.InputWrapper;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class BSTBGLSurfaceView extends GLSurfaceView {
    private static String TAG = "BSTBGLSurfaceView";
    private boolean mDispatchHomeButton = false;
    private BSTBRenderer mBSTBRenderer;


    public BSTBGLSurfaceView(Context context) {
        super(context);
        Log.w(TAG, "BSTBGLSurfaceView ");
        setEGLContextClientVersion(2);
        // Eight bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil.
        // The alpha channel goes with the TRANSLUCENT holder format set below.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setEGLContextFactory(new ContextFactory());
        setEGLWindowSurfaceFactory(new WindowSurfaceFactory());
        mBSTBRenderer = new BSTBRenderer(this.getContext(), this);
        setRenderer(mBSTBRenderer);
        setPreserveEGLContextOnPause(true);

        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public boolean destroyBSTB() {
        final Runnable callBSTBDestroy = new Runnable() {
            public void run() {
                BSTBNative.destroyBSTB();
            }
        };
        // The native destroy runs later on the GL thread, so the true return value only means the
        // request was queued.
        queueEvent(callBSTBDestroy);

        return true;
    }

    public void onGlContextChangeComplete() {
        // Called from BSTBRenderer.onSurfaceChanged on the GL thread. The flag is cleared before
        // dispatch, so one home press yields exactly one down and up pair.
        if (mDispatchHomeButton) {
            mDispatchHomeButton = false;
            Log.d(TAG, "onGlContextChangeComplete: dispatching home button");
            InputWrapper.getInstance().onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
            InputWrapper.getInstance().onKeyUp(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        }
    }

    public void onHomePressed() {
        mDispatchHomeButton = true;
        Log.d(TAG, "mDispatchHomeButton=true");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.w(TAG, "surfaceDestroyed");
        InputWrapper.getInstance().setInitialized(false);
        super.surfaceDestroyed(holder);
    }

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            Log.w(TAG, "creating OpenGL ES 2.0 context");
            // EGL attribute list of key-value pairs: client version 2, then EGL_NONE as the
            // terminator.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            Log.w(TAG, "destroyContext ");
            egl.eglDestroyContext(display, context);
        }
    }

    private static class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
            Log.w(TAG, "createWindowSurface ");
            // A null attribute list takes the EGL defaults for the window surface.
            return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        }

        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            Log.w(TAG, "destroySurface ");
            egl.eglDestroySurface(display, surface);
        }
    }
}
