/*
 * Robolectric shadow of the MediaPlayerBridge listener, named by a string so this class needs no
 * compile-time reference to it. Each callback records one line in CALLS, prefixed with the native
 * pointer it received.
 */
package bstb.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recording shadow of MediaPlayerBridge's native callbacks to the engine.
 */
@Implements(className = "com.velsarix.bridge.MediaPlayerBridge$Listener")
public class ShadowMediaPlayerBridgeListener {
    /**
     * Static and shared across tests until cleared. Copy-on-write lets player callbacks on other
     * threads add entries during reads.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @Implementation
    protected void nativeOnError(long nativePtr, int what, int extra) {
        // Leading with the pointer lets calls from several players be told apart, e.g. "7 error 1
        // 2" for pointer 7, what 1 and extra 2.
        CALLS.add(nativePtr + " error " + what + " " + extra);
    }

    @Implementation
    protected void nativeOnInfo(long nativePtr, int what, int extra) {
        CALLS.add(nativePtr + " info " + what + " " + extra);
    }

    @Implementation
    protected void nativeOnPlaybackComplete(long nativePtr) {
        // E.g. "7 complete"; prepared and seek-complete follow the same "<pointer> <event>" form.
        CALLS.add(nativePtr + " complete");
    }

    @Implementation
    protected void nativeOnPrepared(long nativePtr) {
        CALLS.add(nativePtr + " prepared");
    }

    @Implementation
    protected void nativeOnSeekComplete(long nativePtr) {
        CALLS.add(nativePtr + " seekComplete");
    }
}
