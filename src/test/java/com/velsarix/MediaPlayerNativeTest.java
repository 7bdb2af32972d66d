/*
 * Tests the native player helpers under Robolectric: player-type checks and exception classes, the
 * one-shot notify message, copyRaw's size test, and the statistic queue's encoding, bound and QOS
 * layout. The interface set on mCommon also decides what the static checks and
 * MediaPlayerNativeException report, so that state outlives one test. @After puts the empty
 * interface back, and playerOfType changes only the player type.
 */
package com.velsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;
import android.os.Message;
import android.os.Parcel;
import android.util.Base64;

import com.talnemex.bstb.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNativeTest {
    private final MediaPlayerNativeCommon mCommon = new MediaPlayerNativeCommon();

    @After
    public void restoreDefaultInterface() {
        mCommon.setInterface(new MediaPlayerNativeCommon.MediaPlayerInterfaceEmpty());
    }

    /**
     * The starting interface is VLC, named media_codec_with_audio, with CodecSuccessVLC. OMX is
     * named omx and prefixes failures with [OMX]. ANDROID succeeds with CodecSuccess, and an
     * unknown type such as 42 gets an empty name.
     */
    @Test
    public void playerTypeChecksFollowTheInterface() {
        assertTrue(MediaPlayerNativeCommon.isVLC());
        assertEquals("media_codec_with_audio", mCommon.getPlayerName());
        assertEquals("CodecSuccessVLC", MediaPlayerNativeException.success().getClass().getSimpleName());

        mCommon.setInterface(playerOfType(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_TYPE_OMX));
        assertTrue(MediaPlayerNativeCommon.isOMX());
        assertFalse(MediaPlayerNativeCommon.isVLC());
        assertEquals("omx", mCommon.getPlayerName());
        assertEquals("[OMX] codec error: -5", MediaPlayerNativeException.failure(-5, true).getMessage());

        mCommon.setInterface(playerOfType(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_TYPE_ANDROID));
        assertTrue(MediaPlayerNativeCommon.isAND());
        assertEquals("CodecSuccess", MediaPlayerNativeException.success().getClass().getSimpleName());
        mCommon.setInterface(playerOfType(42));
        assertEquals("", mCommon.getPlayerName());
    }

    /**
     * Reading clears the message, so a second read is null. A Message whose obj is not a Parcel
     * also reads as null.
     */
    @Test
    public void notifyMessageIsReadOnce() {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("buffering");
        mCommon.setNotifyMsg(Message.obtain(null, 0, parcel));
        assertEquals("buffering", mCommon.getNotifyMsg());
        assertNull(mCommon.getNotifyMsg());
        mCommon.setNotifyMsg(Message.obtain(null, 0, "not a parcel"));
        assertNull(mCommon.getNotifyMsg());
    }

    /**
     * A file already of the resource's size is left alone, so its zero first byte stays. A 1-byte
     * file is rewritten with the whole resource, whose first byte is not zero. copyRaw has to
     * write into the directory from getDir("files", 0), since the test reads there.
     */
    @Test
    public void copyRawCopiesWhenTheSizeDiffers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File(app.getDir("files", 0), "progress.bin");
        int size;
        try (InputStream in = app.getResources().openRawResource(R.drawable.webview_progress)) {
            size = in.available();
        }
        write(out, new byte[size]);
        mCommon.copyRaw(app, R.drawable.webview_progress, "progress.bin");
        assertEquals(0, java.nio.file.Files.readAllBytes(out.toPath())[0]);

        write(out, new byte[1]);
        mCommon.copyRaw(app, R.drawable.webview_progress, "progress.bin");
        assertEquals(size, out.length());
        assertTrue(java.nio.file.Files.readAllBytes(out.toPath())[0] != 0);
    }

    /**
     * For id 3, the URL after stream, up to the semicolon, becomes Base64 without padding or
     * wraps, whether or not stream starts the value. The id 7 entry and the empty id 1 entry are
     * not pulled, and pull gives null once drained. Of 40 entries, one pull returns 32.
     */
    @Test
    public void statisticsQueueEncodesStreamUrlsAndIsBounded() {
        MediaPlayerNativeStatistic statistic = new MediaPlayerNativeStatistic();
        statistic.push(-1104, entry(3, "stream http://cdn.example/a.m3u8?x=1;rest"));
        statistic.push(-1104, entry(3, "id=2;stream http://cdn.example/a.m3u8?x=1;rest"));
        statistic.push(-1104, entry(7, "ignored"));
        statistic.push(-1104, entry(1, ""));
        String encoded = Base64.encodeToString("http://cdn.example/a.m3u8?x=1".getBytes(),
                Base64.NO_PADDING | Base64.NO_WRAP);
        assertEquals(java.util.List.of("stream " + encoded + ";rest", "id=2;stream " + encoded + ";rest"),
                java.util.List.of(statistic.pull()));
        assertNull(statistic.pull());

        for (int i = 0; i < 40; i++) {
            statistic.push(-1104, entry(1, "play " + i));
        }
        assertEquals(32, statistic.pull().length);

        Parcel qos = Parcel.obtain();
        for (int i = 1; i <= 18; i++) {
            qos.writeInt(i);
        }
        qos.writeString("10.0.0.2");
        qos.writeString("10.0.0.1");
        qos.writeInt(19);
        // Read in write order: the first int is mBufferLengthMsec (1), the 18th is mFPS (18), the
        // second string is mNetPrimaryIP, and the int after the strings is mBufferingTimeSec (19).
        statistic.push(-1103, qos);
        assertEquals(1, statistic.getQOS().mBufferLengthMsec);
        assertEquals(18, statistic.getQOS().mFPS);
        assertEquals("10.0.0.1", statistic.getQOS().mNetPrimaryIP);
        assertEquals(19, statistic.getQOS().mBufferingTimeSec);
    }

    /**
     * Classes follow the code and the VLC flag. -1004 gives CodecAudioConfigError, or
     * CodecAudioErrorVLC with the flag. -4 gives CodecConfigError, or CodecErrorVLC with the flag.
     * A DRM code of 0x00020005 gives the message " (2.5)" with a leading space.
     */
    @Test
    public void failureCodesAreClassified() {
        assertEquals("CodecAudioConfigError", name(MediaPlayerNativeException.failure(-1004, false)));
        assertEquals("CodecAudioTimeoutError", name(MediaPlayerNativeException.failure(-1003, false)));
        assertEquals("CodecAudioGeneralError", name(MediaPlayerNativeException.failure(-1000, false)));
        assertEquals("CodecAudioErrorVLC", name(MediaPlayerNativeException.failure(-1004, true)));
        assertEquals("CodecQueueError", name(MediaPlayerNativeException.failure(-6, true)));
        assertEquals("CodecErrorVLC", name(MediaPlayerNativeException.failure(-4, true)));
        assertEquals("CodecConfigError", name(MediaPlayerNativeException.failure(-4, false)));
        assertEquals("CodecGeneralError", name(MediaPlayerNativeException.failure(-9, false)));
        assertEquals(" (2.5)", MediaPlayerNativeException.drm(0x00020005).getMessage());
        assertEquals("WidevineDrmError", name(MediaPlayerNativeException.drm(1, 0x00010002, true)));
        assertEquals("MediaServerDied", name(MediaPlayerNativeException.playerDied(true, true)));
        assertEquals("OMXDied", name(MediaPlayerNativeException.playerDied(false, false)));
    }

    private static String name(Throwable throwable) {
        return throwable.getClass().getSimpleName();
    }

    /**
     * An int id, then a string: the layout of the -1104 entries this test pushes.
     */
    private static Parcel entry(int id, String value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(id);
        parcel.writeString(value);
        return parcel;
    }

    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Only getPlayerType differs from the empty interface, so only the player-type answers change.
     */
    private static IMediaPlayerNativeExternal playerOfType(final int type) {
        return new MediaPlayerNativeCommon.MediaPlayerInterfaceEmpty() {
            @Override
            public int getPlayerType() {
                return type;
            }
        };
    }
}
