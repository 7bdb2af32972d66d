/*
 * Robolectric shadow of BSTBNative, so its entry points run without the native engine. Each static
 * method only appends one line of text to CALLS, which lets a test check which calls happened, in
 * what order and with which arguments. None of them render, read input or change other state.
 */
package bstb.host;

import android.view.Surface;

import com.talnemex.bstb.BSTBNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recording shadow of the engine's BSTBNative entry points: each call is kept as text in CALLS.
 */
@Implements(BSTBNative.class)
public class ShadowBSTBNative {
    /**
     * Entries stay in call order across tests until a test clears the list. Copy-on-write lets the
     * GL or UI thread add entries while the test reads them.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @Implementation
    public static void initBSTB(int width, int height, Surface surface) {
        // Records only the size, e.g. "initBSTB 1920x1080"; the surface itself is not recorded.
        CALLS.add("initBSTB " + width + "x" + height);
    }

    @Implementation
    public static void clearBSTB() {
        CALLS.add("clearBSTB");
    }

    @Implementation
    public static void destroyBSTB() {
        CALLS.add("destroyBSTB");
    }

    @Implementation
    public static void glContextChanged() {
        CALLS.add("glContextChanged");
    }

    @Implementation
    public static void drawBSTBFrame() {
        CALLS.add("drawBSTBFrame");
    }

    @Implementation
    public static boolean setSurfaceView(Surface surface) {
        // Records only whether a surface was given, e.g. "setSurfaceView false" for null. It
        // always returns true to the caller.
        CALLS.add("setSurfaceView " + (surface != null));
        return true;
    }

    @Implementation
    public static void setDumpable(int option, int dumpable) {
        // Both ints are recorded as passed, e.g. "setDumpable 1 0".
        CALLS.add("setDumpable " + option + " " + dumpable);
    }

    @Implementation
    public static void crash() {
        // Only recorded, so a test can call it and the process keeps running.
        CALLS.add("crash");
    }

    @Implementation
    public static void onMouseDown(int x, int y) {
        // Coordinates are joined by a comma, e.g. "mouseDown 10,20".
        CALLS.add("mouseDown " + x + "," + y);
    }

    @Implementation
    public static void onMouseUp(int x, int y) {
        CALLS.add("mouseUp " + x + "," + y);
    }

    @Implementation
    public static void onMouseMove(int x, int y) {
        CALLS.add("mouseMove " + x + "," + y);
    }

    @Implementation
    public static void onCharacter(int character) {
        // The code is recorded as a number, e.g. 'A' gives "character 65".
        CALLS.add("character " + character);
    }

    @Implementation
    public static void keyDown(int keyCode, int modifiers) {
        // Records the key code, then the modifiers, e.g. "keyDown 66 0".
        CALLS.add("keyDown " + keyCode + " " + modifiers);
    }

    @Implementation
    public static void keyUp(int keyCode, int modifiers) {
        CALLS.add("keyUp " + keyCode + " " + modifiers);
    }
}
