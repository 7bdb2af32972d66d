/*
 * Shared constants and helpers for the native player: decoder, DRM, error and info codes, a
 * raw-resource copier into an app-private directory, a one-shot notification string, and a static
 * IMediaPlayerNativeExternal whose getPlayerType answer drives isOMX, isVLC, isAND and
 * getPlayerName. The interface and the audio hook are static, so calling setInterface or setAudio
 * changes them for every instance. MediaPlayerNativeException also reads the player type through
 * the static checks, so its messages follow the same change. The notification slot is filled by
 * setNotifyMsg(Message) and drained by getNotifyMsg, both synchronized on the instance.
 */
package com.velsarix;

import android.content.Context;
import android.graphics.Point;
import android.os.Message;
import android.os.Parcel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaPlayerNativeCommon {

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////DECODER CONSTANTS
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static final int MEDIA_PLAYER_CACHE_SIZE = 512 * 1024 * 1024;

    /**
     * Decoder result codes are small negatives, and -5 is not defined. failure() sends it, like
     * any unknown code, to its default branches.
     */
    public static final int MEDIA_PLAYER_NATIVE_DECODER_QUEUE_ERROR = -6;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR = -4;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT = -3;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION = -2;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_GENERAL = -1;


    /**
     * Evaluates to -1000. An audio decoder error arrives as this offset plus the decoder code, for
     * example -1000 + -3 = -1003, and failure() subtracts the offset back out.
     */
    public static final int MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET = MEDIA_PLAYER_NATIVE_DECODER_GENERAL * 1000;


    //////////////////////////////////////////////////////////////////////////////////////////////
    ////DRM TYPE CONSTANTS
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static final String UNDEFINED_LANGUAGE = "und";
    /**
     * Name that makePrivateDir passes to Context.getDir, so copied raw resources land in that
     * app-private directory.
     */
    public static final String MEDIA_PLAYER_NATIVE_FILES = "files";

    /**
     * Native DRM type codes. For 0 through 5 they share their values with the
     * MEDIA_PLAYER_DRM_TYPE_* set below, which adds clear key as 6.
     */
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_UNKNOWN = 0;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_CENC = 1;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_WV = 2;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_PR = 3;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_VMX = 4;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_MA = 5;

    public static final int MEDIA_PLAYER_DRM_TYPE_UNKNOWN = 0;
    public static final int MEDIA_PLAYER_DRM_TYPE_CENC = 1;
    public static final int MEDIA_PLAYER_DRM_TYPE_WV = 2;
    public static final int MEDIA_PLAYER_DRM_TYPE_PLAY_READY = 3;
    public static final int MEDIA_PLAYER_DRM_TYPE_VMX = 4;
    public static final int MEDIA_PLAYER_DRM_TYPE_MARLIN = 5;
    public static final int MEDIA_PLAYER_DRM_CLEAR_KEY = 6;

    /**
     * Holds at most one pending string. setNotifyMsg(Message) sets it under the instance lock, and
     * getNotifyMsg clears it. A newer message overwrites an unread one.
     */
    private String mNotifyMsg = null;
    /**
     * Created per instance and returned by getStatistic, so every caller gets the same object.
     */
    private MediaPlayerNativeStatistic mStatistic = new MediaPlayerNativeStatistic();

    /**
     * Static, so all instances share it. It starts as the no-op implementation, which reports
     * MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO, so isVLC() is true until setInterface is
     * called. The static type checks dereference it directly, so it must not be set to null.
     */
    private static IMediaPlayerNativeExternal mInterface = new MediaPlayerInterfaceEmpty();
    /**
     * Static audio hook that stays null until setAudio is called, so getAudio can return null.
     */
    private static IMediaPlayerNativeAudio mAudioPostprocess = null;

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////PLAYER TYPE STATIC
    //////////////////////////////////////////////////////////////////////////////////////////////
    public static final int MEDIA_PLAYER_NATIVE_TYPE_SYSTEM = 0;
    /**
     * Values returned by IMediaPlayerNativeExternal.getPlayerType. isVLC groups 2, 3 and 4, isOMX
     * matches 1 and isAND matches 5, while 0 matches none of them.
     */
    public static final int MEDIA_PLAYER_NATIVE_TYPE_OMX = 1;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC = 2;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO = 3;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_V_STAGEFRIGHT = 4;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_ANDROID = 5;

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////MEDIA ERROR STATIC
    //////////////////////////////////////////////////////////////////////////////////////////////
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_PROVISION = 0x01;
    /**
     * DRM error codes run from 0x01 through 0x0a (1 to 10) with no gaps.
     */
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_CERTIFICATE = 0x02;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_CONTENT_NOT_ALLOWED = 0x03;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_SECURITY = 0x04;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_SECURITY_ROOT = 0x05;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_SYSTEM_TIME = 0x06;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_IO = 0x07;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_OFFLINE_IO = 0x08;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_NETWORK_IO = 0x09;
    public static final int MEDIA_PLAYER_NATIVE_DRM_UNSUPPORTED = 0x0a;

    public static final int MEDIA_ERROR_CODEC_FAILED = 201;
    /**
     * HTTP errors occupy the inclusive range from -3599 (FIRST) up to -3000 (LAST), which is 600
     * codes. FIRST is the numerically smaller bound.
     */
    public static final int MEDIA_ERROR_HTTP_ERROR_FIRST = -3599;
    public static final int MEDIA_ERROR_HTTP_ERROR_LAST = -3000;

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////NOT REGISTERED MEDIA ERROR
    //////////////////////////////////////////////////////////////////////////////////////////////
    public static final int MEDIA_ERROR_DRM_DEVICE_PROVISIONING = -2001;
    /**
     * failure() does not use these codes. Values this low would fall into its audio branch, since
     * they are at or below -1000.
     */
    public static final int MEDIA_ERROR_DRM_DEVICE_NOT_SECURED = -2002;
    public static final int MEDIA_ERROR_DRM_CONTENT_NOT_ALLOWED = -2003;

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////MEDIA INFO STATIC
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Прогресс загрузки хранилища
     */
    public static final int MEDIA_INFO_STORAGE_PROGRESS = -1200;
    /**
     * Создался декодер
     */
    public static final int MEDIA_INFO_DEVICE_DECODER_CREATED = -1201;
    /**
     * Первый кадр был выведен на дисплей
     */
    public static final int MEDIA_INFO_FIRST_FRAME_RENDERED = -1202;
    /**
     * Ск. бит. потока при воспроизведении
     */
    public static final int MEDIA_INFO_BANDWIDTH_PLAYBACK = -1101;
    /**
     * Статистика QOS
     */
    public static final int MEDIA_INFO_QOS = -1103;
    /**
     * Статистика воспроизведения
     */
    public static final int MEDIA_INFO_PLAYBACK_STATISTIC = -1104;

    //Buffer Ahead
    public static final int MEDIA_INFO_BUFFER_LENGTH = -1107;


    /**
     * Успешное завершение декодирования
     */
    public final static int MEDIA_INFO_DEVICE_DECODER_SUCCESS = -1300;

    /**
     * В ходе работы декодера наблюдается задержка декодирования.
     */
    public final static int MEDIA_INFO_DEVICE_DECODER_LAGGING = -1301;

    public final static int MEDIA_INFO_SWITCH_TO_JAVAS_LOADER = -1302;

    public final static int MEDIA_INFO_DECODER_STATISTICS = -1303;


    /**
     * Необходим принудительный рестарт плеера
     */
    public final static int MEDIA_INFO_NEED_RESTART = -1400;


    //////////////////////////////////////////////////////////////////////////////////////////////
    ////FILE FUNCTIONS
    //////////////////////////////////////////////////////////////////////////////////////////////


    public void copyRaw(Context context, int resourceId, String outputName) {

        // A null context makes the whole call a no-op, and no file is written.
        if (context == null) {
            return;
        }

        // The stream is opened before the try block, and the finally block still closes it on
        // every path past this point.
        InputStream is = context.getResources().openRawResource(resourceId);
        if (is == null) {
            return;
        }

        BufferedOutputStream bos = null;
        try {
            // The target is the private directory path, then the separator, then outputName. If
            // outputName names a parent folder that does not exist, FileOutputStream throws, and
            // the catch below swallows it.
            String outputFile = makePrivateDir(context)
                    + File.separator + outputName;

            // copy only when the existing file differs in size from the resource
            if (new File(outputFile).length() != is.available()) {
                // available() stands in for the resource size. A missing target reports length 0,
                // so it is written unless available() is also 0. For example, a 4096-byte resource
                // against a 1000-byte file gets copied, while a 4096-byte file is left as it is.
                bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                copy(is, bos);
            }
        } catch (IOException e) {
            // ignore
        } finally {
            // Runs on every exit from the try, so the resource stream is released even when
            // building the path or writing fails.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // bos is non-null only when a copy was started. Closing it flushes the last buffered
            // bytes into the file.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns the directory that Context.getDir gives for MEDIA_PLAYER_NATIVE_FILES in private
     * mode, calling mkdirs if it does not exist. copyRaw builds the output path from it.
     */
    private File makePrivateDir(Context context) {
        File dir = context.getDir(MEDIA_PLAYER_NATIVE_FILES, Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Streams in to out in 1 KB chunks until read returns -1. A read of 0 bytes writes nothing and
     * loops again. Any exception ends the copy without being reported, keeping what was already
     * written. Neither stream is closed here; copyRaw does that.
     */
    private void copy(InputStream in, OutputStream out) {

        if (in == null || out == null) {
            return;
        }

        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) > -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception ex) {
            // ignore it
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////NOTIFICATION
    //////////////////////////////////////////////////////////////////////////////////////////////

    public synchronized String getNotifyMsg() {
        // Read-and-clear under the instance lock. The first call after a notification returns a
        // copy of it, and later calls return null until setNotifyMsg(Message) stores another.
        String tmp = null;
        if (mNotifyMsg != null) {
            tmp = new String(mNotifyMsg);
            mNotifyMsg = null;
        }

        return tmp;
    }

    /**
     * Unsynchronized. Its only caller, setNotifyMsg(Message), already holds the instance lock.
     */
    private void setNotifyMsg(String msg) {
        mNotifyMsg = msg;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////MEDIA PLAYER FUNCTIONS
    //////////////////////////////////////////////////////////////////////////////////////////////

    public synchronized void setNotifyMsg(Message msg) {

        // Only a Parcel payload is accepted. Its position is reset to 0 so the string is read from
        // the start, whatever the sender left. After a successful read the parcel is recycled, so
        // msg.obj must not be used again. A null msg or a failed read is swallowed by the catch,
        // and the previous message stays in place.
        try {

            if (msg.obj == null) {
                return;
            }

            if (!(msg.obj instanceof Parcel)) {
                return;
            }


            Parcel parcel = (Parcel) msg.obj;

            parcel.setDataPosition(0);

            setNotifyMsg(parcel.readString());

            parcel.recycle();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Writes the static field, so the new callback applies to every instance and to the static
     * isAND, isOMX and isVLC checks.
     */
    public void setInterface(IMediaPlayerNativeExternal callback) {
        mInterface = callback;
    }

    public final IMediaPlayerNativeExternal getInterface() {
        return mInterface;
    }

    /**
     * Each of these checks calls getPlayerType every time rather than caching it, so they follow a
     * later setInterface.
     */
    public static boolean isAND() {
        return mInterface.getPlayerType() == MEDIA_PLAYER_NATIVE_TYPE_ANDROID;
    }

    public static boolean isOMX() {
        return mInterface.getPlayerType() == MEDIA_PLAYER_NATIVE_TYPE_OMX;
    }

    /**
     * True for MEDIA_CODEC (2), MEDIA_CODEC_AUDIO (3) and STAGEFRIGHT (4). With the default no-op
     * interface, which reports type 3, it returns true.
     */
    public static boolean isVLC() {
        final int type = mInterface.getPlayerType();
        return type == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC ||
                type == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO ||
                type == MEDIA_PLAYER_NATIVE_TYPE_V_STAGEFRIGHT;
    }

    /**
     * Static setter paired with the instance getter getAudio; both use the same shared field.
     */
    public static void setAudio(IMediaPlayerNativeAudio listener) {
        mAudioPostprocess = listener;
    }

    public final IMediaPlayerNativeAudio getAudio() {
        return mAudioPostprocess;
    }

    /**
     * Maps each known player type to a fixed lowercase name and any other value to an empty
     * string. For example, type 2 gives media_codec, and the default interface's type 3 gives
     * media_codec_with_audio.
     */
    public final String getPlayerName() {
        final int type = mInterface.getPlayerType();
        if (type == MEDIA_PLAYER_NATIVE_TYPE_SYSTEM) {
            return "system";
        } else if (type == MEDIA_PLAYER_NATIVE_TYPE_OMX) {
            return "omx";
        } else if (type == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC) {
            return "media_codec";
        } else if (type == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO) {
            return "media_codec_with_audio";
        } else if (type == MEDIA_PLAYER_NATIVE_TYPE_V_STAGEFRIGHT) {
            return "stagefright";
        } else if (type == MEDIA_PLAYER_NATIVE_TYPE_ANDROID) {
            return "android";
        } else {
            return "";
        }
    }

    public MediaPlayerNativeStatistic getStatistic() {
        return mStatistic;
    }

    /**
     * Fallback placed in mInterface when the class loads. It ignores reports, returns null
     * proxies, a zero-size Point, an empty storages array and false for every flag, and claims
     * type MEDIA_CODEC_AUDIO.
     */
    static class MediaPlayerInterfaceEmpty implements IMediaPlayerNativeExternal {

        @Override
        public String[] getProxy() {
            return null;
        }

        @Override
        public Point displaySize() {
            return new Point();
        }

        @Override
        public void OnStatistic(MediaPlayerNativeStatistic.QOSStatistic statistic) {
        }

        @Override
        public void OnDecoderStatistic(MediaPlayerNativeStatistic.DecoderStatistic statistic) {
        }

        @Override
        public boolean isPreview() {
            return false;
        }

        @Override
        public boolean isLogEnable() {
            return false;
        }

        @Override
        public boolean isAdaptiveIgnore() {
            return false;
        }

        @Override
        public Object[] storages() {
            return new Object[]{};
        }

        @Override
        public void OnLog(int level, String tag, String message) {
        }

        @Override
        public int getPlayerType() {
            return MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO;
        }
    }
}
