package ru.valvonex.sdk.player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import sdk.common.log.IviLog;

/**
 * Plain stand-in for the outside ivi video SDK's player (no registry serves the SDK and its
 * content server can't be had). It keeps its state and tells its listener what happened; it plays
 * and fetches nothing. The localizations, subtitles and duration of the content are only those
 * handed to setContentInfo, as the content server would have sent them.
 */
public class IviPlayer {
    public enum PlayerState {
        IDLE, PLAYING, PAUSED, STOPPED
    }

    private final PlayerListener mListener;
    private PlayerState mState = PlayerState.IDLE;
    private int mPosition;
    private int mDuration;
    private List<Localization> mLocalizations = new ArrayList<Localization>();
    private List<Subtitles> mSubtitles = new ArrayList<Subtitles>();
    private Localization mCurrentLocalization;
    private Quality mCurrentQuality;
    private Subtitles mCurrentSubtitles;

    IviPlayer(Context context, FrameLayout container, PlayerListener listener) {
        mListener = listener;
        container.addView(new View(context));
    }

    public PlayerListener getListener() {
        return mListener;
    }

    public void setContentInfo(int duration, List<Localization> localizations, List<Subtitles> subtitles) {
        mDuration = duration;
        mLocalizations = localizations;
        mSubtitles = subtitles;
    }

    public void setContent(int appVersion, String key, String k1, String k2, String sessionId,
            int contentId, int trailerId) {
        IviLog.log("content " + contentId + " trailer " + trailerId + " app " + appVersion);
        mPosition = 0;
        setLocalization(mLocalizations.isEmpty() ? null : mLocalizations.get(0));
        mState = PlayerState.PLAYING;
        mListener.onStart(this);
    }

    public void pause() {
        if (mState == PlayerState.PLAYING) {
            mState = PlayerState.PAUSED;
            mListener.onPause(this);
        }
    }

    public void resume() {
        if (mState == PlayerState.PAUSED) {
            mState = PlayerState.PLAYING;
            mListener.onResume(this);
        }
    }

    public void seekTo(int position) {
        mPosition = position;
        mListener.onSeek(this, position);
    }

    public void stop() {
        mState = PlayerState.STOPPED;
        mListener.onStop(this, false);
    }

    public void release() {
        IviLog.log("release");
        mState = PlayerState.IDLE;
    }

    public void onActivityStart() {}

    public void onActivityResume() {}

    public void onActivityPause() {}

    public void onActivityStop() {}

    public PlayerState getState() {
        return mState;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getDuration() {
        return mDuration;
    }

    public VideoSize getVideoSize() {
        return mCurrentQuality == null ? null
                : new VideoSize(mCurrentQuality.width, mCurrentQuality.height);
    }

    public List<Localization> getLocalizations() {
        return mLocalizations;
    }

    public Localization getCurrentLocalization() {
        return mCurrentLocalization;
    }

    public void setLocalization(Localization localization) {
        mCurrentLocalization = localization;
        mCurrentQuality = localization == null || localization.qualities.isEmpty()
                ? null : localization.qualities.get(0);
    }

    public Quality getCurrentQuality() {
        return mCurrentQuality;
    }

    public void setQuality(Quality quality) {
        mCurrentQuality = quality;
    }

    public List<Subtitles> getSubtitles() {
        return mSubtitles;
    }

    public Subtitles getCurrentSubtitles() {
        return mCurrentSubtitles;
    }

    public void setSubtitles(Subtitles subtitles) {
        mCurrentSubtitles = subtitles;
    }
}
