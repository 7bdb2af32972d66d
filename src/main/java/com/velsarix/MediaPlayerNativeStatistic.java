/*
 * Collects playback statistics and quality-of-service readings that arrive as Parcel events, for a
 * caller to read later. The public push routes each event by type: statistic strings are filtered,
 * rewritten and queued, and QOS events overwrite the fields of one shared QOSStatistic. pull
 * drains the queued strings in one batch, and getQOS returns the same live object every time.
 * Every parcel passed to push is recycled once it has been handled, even when it is ignored.
 */
package com.velsarix;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayerNativeStatistic {
    private static final String TAG = "MediaPlayerNativeStatistic";
    private static final boolean ENABLE_LOGGING = false;

    private static final int STATISTIC_PLAYBACK_ID = 1;
    private static final int STATISTIC_PLAYBACK_ERROR_ID = 2;
    private static final int STATISTIC_STREAM_ID = 3;

    /**
     * Caps the queue. Once 32 strings wait unpulled, further statistic events are dropped without
     * reading their parcel.
     */
    private static final int STATISTIC_MAX_VALUES = 32;

    /**
     * Holds filtered statistic strings between push and pull.
     */
    private LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<String>();
    /**
     * One instance that every QOS event overwrites in place, so a reference from getQOS changes
     * value on later events.
     */
    private QOSStatistic mQOS = new QOSStatistic();

    public void push(int event, Parcel data) {
        if (event == MediaPlayerNativeCommon.MEDIA_INFO_PLAYBACK_STATISTIC) {
            // The size check comes before reading, so a full queue skips the parcel entirely.
            if (mQueue.size() < STATISTIC_MAX_VALUES) {
                // Rewinds the parcel, because the payload is read from its start: an int id
                // followed by a string value.
                data.setDataPosition(0);
                push(data.readInt(), data.readString());
            }
        } else if (event == MediaPlayerNativeCommon.MEDIA_INFO_QOS) {
            parcelToQOS(data);
        }
        // Reached on every path, including unknown events and a full queue, so callers must not
        // use the parcel after push.
        data.recycle();
    }

    /**
     * Returns null, not an empty array, when nothing is queued, so callers must check for null.
     */
    public String[] pull() {
        String[] out = null;
        if (!mQueue.isEmpty()) {
            // Drained rather than copied and cleared, so an entry pushed meanwhile is kept.
            List<String> drained = new ArrayList<String>();
            mQueue.drainTo(drained);
            out = drained.toArray(new String[0]);
        }
        return out;
    }

    public QOSStatistic getQOS() {
        return mQOS;
    }

    /**
     * The reads must follow the exact order and types the sender wrote. One extra or missing read
     * shifts every later field.
     */
    private void parcelToQOS(Parcel data) {
        data.setDataPosition(0);
        mQOS.mBufferLengthMsec          = data.readInt();
        mQOS.mBufferLengthChunks        = data.readInt();
        mQOS.mBufferLengthBytes         = data.readInt();
        mQOS.mBufferLengthPercents      = data.readInt();
        mQOS.mNetworkBandwidth          = data.readInt();
        mQOS.mStreamBandwidth           = data.readInt();
        mQOS.mResolutionWidth           = data.readInt();
        mQOS.mResolutionHeight          = data.readInt();
        mQOS.mNetTotalTimeMs            = data.readInt();
        mQOS.mNetStartTransferTimeMs    = data.readInt();
        mQOS.mNetNameLookupTimeMs       = data.readInt();
        mQOS.mNetConnectTimeMs          = data.readInt();
        mQOS.mNetDownloadBytes          = data.readInt();
        mQOS.mNetStatusCode             = data.readInt();
        mQOS.mNetworkState              = data.readInt();
        mQOS.mRequestType               = data.readInt();
        mQOS.mDRMType                   = data.readInt();
        mQOS.mFPS                       = data.readInt();
        // The two address strings sit between the int fields, so they cannot be moved to the end
        // of the read sequence.
        mQOS.mNetLocalIP                = data.readString();
        mQOS.mNetPrimaryIP              = data.readString();
        mQOS.mBufferingTimeSec          = data.readInt();
    }

    @SuppressLint("NewApi")
    private void push(int id, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (id == STATISTIC_STREAM_ID) {
            int startIndex = value.indexOf("http://");
            // The URL ends at the first ';' after its start.
            int endIndex = value.indexOf(";", startIndex);
            if ((startIndex >= 0) && (endIndex > 0)) {
                String url = value.substring(startIndex, endIndex);
                String encoded = (!TextUtils.isEmpty(url)) ? Base64.encodeToString(url.getBytes(),
                        Base64.NO_PADDING | Base64.NO_WRAP) : "";
                // Quoting makes the URL match literally and keeps the encoded text from being read
                // as group references.
                value = value.replaceFirst(Pattern.quote(url), Matcher.quoteReplacement(encoded));
            }
        } else if ((id != STATISTIC_PLAYBACK_ID) && (id != STATISTIC_PLAYBACK_ERROR_ID)) {
            return;
        }
        mQueue.add(value);
    }

    public static class QOSStatistic {
        public int mBufferLengthMsec;
        public int mBufferLengthChunks;
        public int mBufferLengthBytes;
        public int mBufferLengthPercents;
        public int mNetworkBandwidth;
        public int mStreamBandwidth;
        public int mResolutionWidth;
        public int mResolutionHeight;
        public int mNetTotalTimeMs;
        public int mNetStartTransferTimeMs;
        public int mNetNameLookupTimeMs;
        public int mNetConnectTimeMs;
        public int mNetDownloadBytes;
        public int mNetStatusCode;
        public int mNetworkState;
        public int mRequestType;
        public int mDRMType;
        public int mFPS;
        public String mNetLocalIP;
        public String mNetPrimaryIP;
        public int mBufferingTimeSec;
    }

    public static class DecoderStatistic {
        public int fpsInput;
        public int fpsOutput;
        public int fpsRender;
        public int fpsDrop;
    }
}
