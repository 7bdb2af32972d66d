package ru.valvonex.sdk.player;

/**
 * Stand-in for the outside ivi video SDK's player listener (see IviPlayer).
 */
public interface PlayerListener {
    void onBuffering(IviPlayer player, int percent);

    void onEndBuffering(IviPlayer player);

    void onError(IviPlayer player, IviPlayerError error);

    void onPause(IviPlayer player);

    void onPlayerSurfaceDestroyed();

    void onResume(IviPlayer player);

    void onSeek(IviPlayer player, int position);

    void onSingleEndBuffering(IviPlayer player);

    void onSplashHid(IviPlayer player);

    void onSplashShowed(IviPlayer player);

    void onStart(IviPlayer player);

    void onStartBuffering(IviPlayer player);

    void onStop(IviPlayer player, boolean force);

    void onTick(IviPlayer player, int time);

    void onTimedText(IviPlayer player, int id, CharSequence text);
}
