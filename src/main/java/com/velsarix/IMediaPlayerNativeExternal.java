/*
 * Methods a host implements to supply proxies, display size, storages, flags and a player type,
 * and to receive statistics and log lines. MediaPlayerNativeCommon installs its no-op
 * MediaPlayerInterfaceEmpty until setInterface replaces it.
 */
package com.velsarix;

import android.graphics.Point;

public interface IMediaPlayerNativeExternal {

    public String[] getProxy();

    public Point displaySize();

    public void OnStatistic(MediaPlayerNativeStatistic.QOSStatistic statistic);

    public void OnDecoderStatistic(MediaPlayerNativeStatistic.DecoderStatistic statistic);

    public boolean isPreview();

    public boolean isLogEnable();

    public boolean isAdaptiveIgnore();

    public Object[] storages();

    public void OnLog(int level, String tag, String message);

    public int getPlayerType();

}
