/*
 * Robolectric shadow of IviMediaPlayer's callbacks to the engine. Each event is recorded in CALLS
 * as a short word, with its argument where there is one. Nothing is passed on to native code.
 */
package bstb.host;

import com.talnemex.bstb.iviplayer.IviMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recording shadow of IviMediaPlayer's native callbacks to the engine.
 */
@Implements(IviMediaPlayer.class)
public class ShadowIviMediaPlayer {
    /**
     * Static and ordered by arrival; entries remain across tests until cleared. Copy-on-write lets
     * player threads add while the test reads.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @Implementation
    public void onPrepared() {
        CALLS.add("prepared");
    }

    @Implementation
    public void onStart() {
        CALLS.add("start");
    }

    @Implementation
    public void onStartBuffering() {
        CALLS.add("startBuffering");
    }

    @Implementation
    public void onEndBuffering() {
        CALLS.add("endBuffering");
    }

    @Implementation
    public void onSeek(int position) {
        // The position is recorded as given, e.g. "seek 5000".
        CALLS.add("seek " + position);
    }

    @Implementation
    public void onTimedText(int id, CharSequence text) {
        // The text goes in through its toString, e.g. id 2 and "Hello" give "timedText 2 Hello".
        CALLS.add("timedText " + id + " " + text);
    }

    @Implementation
    public void onBandwidth(int bandwidth) {
        // The value is recorded as an int, e.g. "bandwidth 800000".
        CALLS.add("bandwidth " + bandwidth);
    }
}
