/*
 * Wraps an android.media.MediaPlayer so native code can drive it and receive its callbacks. Each
 * control method forwards straight to the player. Each player callback is passed back to native
 * code together with the pointer handed to the constructor. Forwarding stops once release clears
 * both the player and that pointer.
 */
package com.velsarix.bridge;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class MediaPlayerBridge {
    private static final String TAG = "MediaPlayerBridge";

    private MediaPlayer mPlayer;
    private Listener mListener;
    /**
     * Identifies the native counterpart in each callback. Zero means no counterpart, and callbacks
     * are then suppressed.
     */
    private long mNativePtr = 0;

    /**
     * The pointer is stored before the listener is built, and building the listener creates the
     * player through player().
     */
    protected MediaPlayerBridge(long nativePtr) {
        Log.v(TAG,"MediaPlayerBridge");
        mNativePtr = nativePtr;
        mListener = new Listener(player());
    }

    /**
     * Creates the player on first use. Later calls reuse it until release sets it back to null.
     */
    private MediaPlayer player() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        return mPlayer;
    }

    protected void deselectTrack(int track) {
        player().deselectTrack(track);
    }

    protected int getCurrentPosition() {
        return player().getCurrentPosition();
    }

    protected int getDuration() {
        return player().getDuration();
    }

    protected boolean isPlaying() {
        return player().isPlaying();
    }

    protected void pause() {
        player().pause();
    }

    /**
     * Blocks until ready. It reports failure as false and logs it instead of throwing, whether the
     * player is in the wrong state or the source cannot be read.
     */
    protected boolean prepare(){
        try {
            player().prepare();
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Unable to prepare MediaPlayer.", e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Unable to prepare MediaPlayer.", e);
            return false;
        }
    }

    /**
     * Returns true only when preparation has started. Readiness arrives later through onPrepared
     * and reaches native code as nativeOnPrepared.
     */
    protected boolean prepareAsync() {
        try {
            player().prepareAsync();
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Unable to prepare MediaPlayer.", e);
            return false;
        }
    }

    /**
     * Clearing both fields makes every listener guard fail, so callbacks delivered after release
     * are not forwarded.
     */
    protected void release() {
        player().release();
        mPlayer = null;
        mNativePtr = 0;
    }

    protected void reset() {
        player().reset();
    }

    protected void seekTo(int msec) {
        player().seekTo(msec);
    }

    protected void selectTrack(int track) {
        player().selectTrack(track);
    }

    protected void setDataSource(String path) throws IOException {
        player().setDataSource(path);
    }

    protected void setLooping(boolean looping) {
        player().setLooping(looping);
    }

    protected void setSurface(Surface surface) {
        player().setSurface(surface);
    }

    protected void setVolume(float left, float right) {
        player().setVolume(left, right);
    }

    protected void start() {
        player().start();
    }

    protected void stop() {
        player().stop();
    }


    /**
     * The annotation only silences lint. Calling this below API 16 still fails, so callers must
     * check the platform level.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected MediaPlayer.TrackInfo[] getTracks() {
        return player().getTrackInfo();
    }

    /**
     * Registers itself for all seven callback kinds and turns each one into the matching native
     * call.
     */
    private class Listener
            implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
                    MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener,
                    MediaPlayer.OnInfoListener {
        /**
         * Listeners are attached only to the player passed in here, which is the one created
         * during construction.
         */
        protected Listener(MediaPlayer mediaPlayer) {
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Every callback repeats this check so nothing reaches native code after release or
            // when no pointer is set.
            if ((mPlayer != null) && (mNativePtr != 0)) {
                nativeOnBufferingUpdate(mNativePtr, percent);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if ((mPlayer != null) && (mNativePtr != 0)) {
                nativeOnPlaybackComplete(mNativePtr);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if ((mPlayer != null) && (mNativePtr != 0)) {
                nativeOnError(mNativePtr, what, extra);
            }
            // Per the MediaPlayer contract, returning false marks the error as unhandled, so
            // onCompletion also fires and native code then receives a completion call.
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if ((mPlayer != null) && (mNativePtr != 0)) {
                nativeOnInfo(mNativePtr, what, extra);
            }
            // Returning false leaves the info event unhandled as far as the player is concerned.
            // Native code has already been told of it.
            return false;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if ((mPlayer != null) && (mNativePtr != 0)) {
                nativeOnPrepared(mNativePtr);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if ((mPlayer != null) && (mNativePtr != 0)) {
                nativeOnSeekComplete(mNativePtr);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if ((mPlayer != null) && (mNativePtr != 0)) {
                nativeOnVideoSizeChanged(mNativePtr, width, height);
            }
        }

        /*native method*/
        private native void nativeOnBufferingUpdate(long nativePtr, int percent);
        /**
         * Each native entry point takes the pointer so the native side can find its own object.
         */
        private native void nativeOnError(long nativePtr, int what, int extra);
        private native void nativeOnInfo(long nativePtr, int what, int extra);
        private native void nativeOnPlaybackComplete(long nativePtr);
        private native void nativeOnPrepared(long nativePtr);
        private native void nativeOnSeekComplete(long nativePtr);
        private native void nativeOnVideoSizeChanged(long nativePtr, int width, int height);
    }
}
