/*
 * Checks that MediaPlayerBridge passes its MediaPlayer's events on to the listener, which
 * ShadowMediaPlayerBridgeListener records with the bridge id 42 in front. The player is read from
 * the private mPlayer field by reflection so that its Robolectric shadow can fire the events.
 */
package com.velsarix.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import bstb.host.ShadowMediaPlayerBridgeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaPlayerBridgeListener.class)
public class MediaPlayerBridgeTest {
    @Test
    public void playerEventsReachTheEngineUntilRelease() throws Exception {
        ShadowMediaPlayerBridgeListener.CALLS.clear();
        MediaPlayerBridge bridge = new MediaPlayerBridge(42);
        Field field = MediaPlayerBridge.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(bridge));
        // ShadowMediaPlayer accepts only data sources it has media info for, so this must come
        // before setDataSource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://cdn.example/a.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        bridge.setDataSource("http://cdn.example/a.mp4");

        player.invokePreparedListener();
        player.invokeInfoListener(701, 0);
        player.invokeSeekCompleteListener();
        player.invokeErrorListener(1, -1004);
        bridge.release();
        player.invokeCompletionListener();

        assertEquals(List.of("42 prepared", "42 info 701 0", "42 seekComplete", "42 error 1 -1004", "42 complete"),
                ShadowMediaPlayerBridgeListener.CALLS);
    }
}
