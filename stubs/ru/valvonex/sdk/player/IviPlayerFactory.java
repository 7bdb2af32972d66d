package ru.valvonex.sdk.player;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Plain stand-in for the outside ivi video SDK's player factory (see IviPlayer): the player's
 * view goes into the given container.
 */
public class IviPlayerFactory {
    public static IviPlayer create(Context context, FrameLayout container, int progressColor,
            PlayerListener listener, int cacheSize, boolean useSurfaceView) {
        return new IviPlayer(context, container, listener);
    }
}
