/*
 * Tests the static IviMediaPlayer front end with a shadow that records player events in CALLS.
 * Each test launches the main activity, because playback attaches a view to the activity's player
 * frame. tearDown releases the player and polls the private static player field until it is null,
 * then closes the activities. Reading that field through reflection also hands tests the live
 * player, whose listener they call directly to simulate start, buffering and timed-text events.
 */
package com.talnemex.bstb.iviplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import bstb.host.AppLauncher;
import bstb.host.ShadowIviMediaPlayer;

import com.talnemex.bstb.BSTBActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.valvonex.sdk.player.IviPlayer;
import ru.valvonex.sdk.player.Localization;
import ru.valvonex.sdk.player.Quality;
import ru.valvonex.sdk.player.Subtitles;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIviMediaPlayer.class)
public class IviMediaPlayerTest {
    private static final IviStreamSource SOURCE = new IviStreamSource(1, "key", "k1", "k2", "session", 42, 0);
    private BSTBActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ShadowIviMediaPlayer.CALLS.clear();
        mActivity = (BSTBActivity) AppLauncher.launch();
    }

    @After
    public void tearDown() throws Exception {
        IviMediaPlayer.release();
        // Release finishes in the background; waiting up to 5 s for the field to clear keeps the
        // old player out of the next test.
        for (int i = 0; i < 500 && player() != null; i++) {
            Thread.sleep(10);
        }
        AppLauncher.closeAll();
    }

    @Test
    public void dataSourcePlaysInTheIviFrameAndPreparesOnce() throws Exception {
        IviMediaPlayer.setDataSource(SOURCE);
        idle();

        assertEquals(1, mActivity.getIviPlayerFrame().getChildCount());
        assertEquals(View.VISIBLE, ((View) mActivity.getIviPlayerFrame().getParent()).getVisibility());
        assertTrue(IviMediaPlayer.isPlaying());
        player().getListener().onStart(player());
        // "prepared" appears once while "start" appears twice: once from setDataSource and once
        // from the listener call above.
        assertEquals(List.of("prepared", "start", "start"),
                calls().stream().filter(c -> c.equals("prepared") || c.equals("start")).toList());

        IviMediaPlayer.pause();
        assertFalse(IviMediaPlayer.isPlaying());
        mActivity.useNativePlayerFrame();
        // Switching to the native frame hides the player frame's parent again.
        assertEquals(View.GONE, ((View) mActivity.getIviPlayerFrame().getParent()).getVisibility());
    }

    @Test
    public void dataSourceRightAfterReleasePlaysOnANewPlayer() throws Exception {
        IviMediaPlayer.setDataSource(SOURCE);
        idle();
        IviPlayer released = player();

        IviMediaPlayer.release();
        IviMediaPlayer.setDataSource(SOURCE);
        // A source set right after release waits for the old player; this polls up to 1 s for it
        // to reach IDLE, then allows 50 ms and runs queued main-thread work.
        for (int i = 0; i < 100 && released.getState() != IviPlayer.PlayerState.IDLE; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        idle();

        assertTrue(IviMediaPlayer.isPlaying());
        assertNotSame(released, player());
        assertEquals(1, mActivity.getIviPlayerFrame().getChildCount());
    }

    @Test
    public void seekBeforePlaybackIsKeptAndBufferingEndIsDelayed() throws Exception {
        IviMediaPlayer.setDataSource(SOURCE);
        IviMediaPlayer.seekTo(5000);
        // A seek before playback is stored and reported by getPosition at once.
        assertEquals(5000, IviMediaPlayer.getPosition());
        idle();
        assertEquals(5000, player().getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The player starts at the stored position, and "seek 5000" is reported once 600 ms of
        // looper time has passed.
        assertTrue(calls().contains("seek 5000"));

        IviPlayer player = player();
        player.getListener().onStartBuffering(player);
        // A start followed by an end, then a new start 1 s later, never reports the first end;
        // within the next 3 s no end is reported either.
        player.getListener().onEndBuffering(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        player.getListener().onStartBuffering(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(calls().contains("endBuffering"));

        player.getListener().onEndBuffering(player);
        // The end is reported between 1.9 s and 2.1 s after the last end event, and the two starts
        // give a single "startBuffering".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(calls().contains("endBuffering"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, calls().stream().filter("startBuffering"::equals).count());
        assertTrue(calls().contains("endBuffering"));
    }

    @Test
    public void tracksAreNumberedAndBandwidthSelectsAQuality() throws Exception {
        IviMediaPlayer.setAudioLang("en");
        IviMediaPlayer.setSubtitlesLanguage("und");
        IviMediaPlayer.setDataSource(SOURCE);
        List<Quality> qualities = List.of(new Quality("HD", 1280, 720), new Quality("FHD", 1920, 1080));
        // Content info with duration 60000, three localizations each holding the same two
        // qualities, and two subtitle entries.
        player().setContentInfo(60000, List.of(
                new Localization("Russian", "ru", null, qualities),
                new Localization("English", "en", null, qualities),
                new Localization("German", "de", null, qualities)),
                List.of(new Subtitles("Russian", "ru"), new Subtitles("English", "en")));
        idle();

        // Track IDs run consecutively from 1 across kinds: video 1–2, one per quality, then audio
        // 3–5, then subtitles 6–8.
        assertEquals(List.of(1, 2), ids(IviMediaPlayer.getVideoTracks()));
        assertEquals(List.of(3, 4, 5), ids(IviMediaPlayer.getAudioTracks()));
        assertEquals(List.of(6, 7, 8), ids(IviMediaPlayer.getSubtitleTracks()));
        // A video track's bitrate is the quality's width times height: 1920 × 1080 = 2073600.
        assertEquals(1920 * 1080, IviMediaPlayer.getVideoTracks().get(1).getBitrate());
        // Index 1 is the English localization, matching the audio language set before the source.
        assertTrue(IviMediaPlayer.getAudioTracks().get(1).getPlayback());
        assertEquals(60000, IviMediaPlayer.getDuration());

        // Asking for exactly the FHD bitrate selects that track and passes the bandwidth on to the
        // player.
        IviMediaPlayer.selectBandwidth(1920 * 1080);
        idle();
        assertTrue(IviMediaPlayer.getVideoTracks().get(1).getPlayback());
        assertTrue(calls().contains("bandwidth " + 1920 * 1080));

        player().getListener().onTimedText(player(), 7, "hidden");
        IviMediaPlayer.setSubtitlesLanguage("en");
        player().getListener().onTimedText(player(), 8, "shown");
        assertTrue(IviMediaPlayer.getSubtitleTracks().get(2).getPlayback());
        // Text for track 7, sent while "und" was chosen, is dropped. After switching to "en",
        // track 8 at index 2 becomes the playing subtitle and its text passes through.
        assertEquals(List.of("timedText 8 shown"), calls().stream().filter(c -> c.startsWith("timedText")).toList());
    }

    private static List<Integer> ids(List<PlayerTrackInfo> tracks) {
        List<Integer> ids = new ArrayList<>();
        for (PlayerTrackInfo track : tracks) {
            ids.add(track.getId());
        }
        return ids;
    }

    private static List<String> calls() {
        return ShadowIviMediaPlayer.CALLS;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IviPlayer player() throws Exception {
        // Reads the private static player field, which is null once no player exists.
        Field field = IviMediaPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (IviPlayer) field.get(null);
    }
}
