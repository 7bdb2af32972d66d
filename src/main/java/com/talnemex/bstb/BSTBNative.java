/*
 * Declares static native methods implemented in the BSTB library, covering surface and rendering
 * lifecycle, asset and skin setup, input events and crash helpers. The static block loads the
 * library when the class is initialized, so any call first triggers that load.
 */
package com.talnemex.bstb;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.Surface;

public class BSTBNative {
  public static native void initBSTB(int width, int height, Surface surface);
  public static native void clearBSTB();
  public static native void destroyBSTB();
  public static native void pauseBSTB();
  public static native void onBSTBResume();
  public static native void glContextChanged();
  public static native void drawBSTBFrame();

  public static native boolean setSurfaceView(Surface surface);

  public static native void setAssetManager(AssetManager assetManager);
  public static native void setActivityClass(Activity activityClass);
  public static native void setDumpable(int option, int dumpable);
  public static native void setSkin(String skin);

  public static native void toast(String message);

  public static native void crash();

  public static native boolean crashDetection();

  public static native void onMouseDown(int x, int y);
  public static native void onMouseUp(int x, int y);
  public static native void onMouseMove(int x, int y);
  public static native void onCharacter(int character);
  public static native void keyDown(int keyCode, int modifiers);
  public static native void keyUp(int keyCode, int modifiers);

  static {
    // If the library cannot be loaded, class initialization fails and no method here can be
    // called.
    System.loadLibrary("BSTB");
  }
}
