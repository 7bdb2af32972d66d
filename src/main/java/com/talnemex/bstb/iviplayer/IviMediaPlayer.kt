/*
 * Bridges the SDK's IviPlayer to native code. The JvmStatic methods are called from outside to
 * control playback, and the PlayerListener forwards SDK events to the external functions. All
 * state is held in this single object: the player, the per-source prepared, buffering, duration
 * and video-size flags, a pending seek position, and the track list that updateTracks rebuilds and
 * the track getters filter. setDataSource creates the player and must come before any other call
 * has an effect, and getHandler throws until setHandler has stored a non-zero value.
 */
package com.talnemex.bstb.iviplayer

import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.talnemex.bstb.BSTBActivity

import sdk.common.log.IviLog
import sdk.common.thread.ThreadUtils

import ru.valvonex.sdk.player.IviPlayer
import ru.valvonex.sdk.player.IviPlayerError
import ru.valvonex.sdk.player.IviPlayerFactory
import ru.valvonex.sdk.player.PlayerListener
import ru.valvonex.sdk.player.Subtitles
import ru.valvonex.sdk.player.VideoSize

object IviMediaPlayer {

    private const val TAG = "IviMediaPlayer"
    /**
     * 80 MiB, that is 83,886,080 bytes, passed to the factory as the cache size only on devices
     * below Lollipop.
     */
    private const val MINIMAL_CACHE_SIZE = (80 * 1024 * 1024)

    internal var mainLoopHandler = Handler(Looper.getMainLooper())
    /**
     * Delay before reporting the end of buffering; if buffering restarts within this window the
     * pending end report is cancelled, so short stalls merge into one buffering period.
     */
    private const val bufferingEventDelayMs = 2000L
    private const val onSeekCompleteDelayMs = 500L

    /**
     * Seek target requested before the player was playing or paused, applied once in onStart; 0
     * means none, so a pending seek to position 0 is never replayed.
     */
    private var pendingSeekPosition: Int = 0

    private var currentVideoSize: VideoSize? = null
    /**
     * Position that getPosition reports until the player itself reports a positive position.
     */
    private var startPlayerPosition = 0
    /**
     * Set once per source by tryPrepare and cleared in setDataSource; no buffering start is
     * reported while it is false.
     */
    private var prepared = false
    internal var buffering = false
    private var audioLanguage: String? = null
    private var subtitlesLanguage: String? = null
    /**
     * Handle kept for getHandler; a 0 passed to setHandler is stored as null.
     */
    private var handler: Long? = null
    /**
     * Cached duration, where 0 means not yet known.
     */
    private var duration = 0
    private var tracks = arrayOf<PlayerTrackInfo>()

    internal var player: IviPlayer? = null

    /**
     * Run synchronously from onStartBuffering rather than posted.
     */
    private val startBufferingEvent = Runnable {
        buffering = true
        onStartBuffering()
    }

    internal val endBufferingEvent = Runnable {
        buffering = false
        onEndBuffering()
    }

    private val playerListener = object : PlayerListener {

        override fun onBuffering(player: IviPlayer, percent: Int) {
            onBuffering(percent)
        }

        override fun onEndBuffering(player: IviPlayer) {
            // Only ends a buffering period that was reported, and schedules the end 2000 ms later.
            // The video size is compared with the last size reported; currentVideoSize is null
            // after setDataSource, so the first size is always sent.
            if (buffering) {
                mainLoopHandler.postDelayed(endBufferingEvent, bufferingEventDelayMs)

                val newSize = IviMediaPlayer.player?.videoSize
                if (newSize != null && currentVideoSize != newSize) {
                    currentVideoSize = newSize
                    onVideoSize(newSize.width, newSize.height)
                }
            }
        }

        override fun onError(player: IviPlayer, error: IviPlayerError?) {
            // A null error is dropped and nothing is forwarded.
            if (error != null) {
                Log.e(TAG, "onError, type: ${error.type}, code: ${error.code}, message: ${error.message}")
                Log.e(TAG, "IVI`s log: ${IviLog.dump()}")
                IviMediaPlayer.onError(error.message, error.code, error.type)
            }
        }

        override fun onPause(player: IviPlayer) {
            onPause()
        }

        override fun onPlayerSurfaceDestroyed() {
            Log.d(TAG, "onPlayerSurfaceDestroyed")
        }

        override fun onResume(player: IviPlayer) {
            onResume()
        }

        override fun onSeek(player: IviPlayer, position: Int) {
            Log.i(TAG, "onSeek")
            // Forwarded 500 ms after the player reports the seek.
            ThreadUtils.postDelayed(onSeekCompleteDelayMs) { onSeek(position) }
        }

        override fun onSingleEndBuffering(player: IviPlayer) {}

        override fun onSplashHid(player: IviPlayer) {}

        override fun onSplashShowed(player: IviPlayer) {}

        override fun onStart(player: IviPlayer) {
            // The pending seek is applied once and then cleared.
            if (pendingSeekPosition > 0) {
                player.seekTo(pendingSeekPosition)
                pendingSeekPosition = 0
            }
            
            // Localizations and subtitles are only logged here; the tracks are rebuilt in
            // updateTracks.
            val localizations = player.getLocalizations()
            localizations?.let {
                for (localization in localizations) {
                    Log.d(TAG, "loc name: ${localization.name} code: ${localization.langCode} "
                            + "forced tt: ${localization.forcedSubtitles}")
                    val qualities = localization.qualities
                    for (quality in qualities) {
                        Log.d(TAG, "quality name: ${quality.name} ${quality.width}x${quality.height}")
                    }
                }
            }
            
            val subtitles = player.getSubtitles()
            subtitles?.let {
                for (s in subtitles) {
                    Log.d(TAG, "subtitles lang: ${s.name}")
                }
            }
            
            // The tracks are assigned synchronously before onPrepared and onStart fire, so track
            // getters called from those callbacks see the new list.
            updateTracks(player)
            tryPrepare()
            onStart()
        }

        override fun onStartBuffering(player: IviPlayer) {
            // Not buffering and prepared: buffering is reported immediately. Already buffering or
            // not yet prepared: only the pending end event is cancelled, so a restart within 2000
            // ms keeps buffering true without a second start report.
            if (!buffering && prepared) {
                startBufferingEvent.run()
            } else {
                mainLoopHandler.removeCallbacks(endBufferingEvent)
            }
        }

        override fun onStop(player: IviPlayer, force: Boolean) {
            Log.i(TAG, "onStop")
            onStop(force)
        }

        override fun onTick(player: IviPlayer, time: Int) {
        }

        override fun onTimedText(player: IviPlayer, id: Int, text: CharSequence?) {
            // Timed text is suppressed while the subtitles language is UNDETERMINED_LANGUAGE; null
            // text is sent as an empty string.
            if (subtitlesLanguage != PlayerTrackInfo.UNDETERMINED_LANGUAGE) {
                Log.i(TAG, "onTimedText")
                onTimedText(id, text?.toString() ?: "")
            }
        }
    }

    external fun onPrepared()
    external fun onStart()
    external fun onStop(force: Boolean)
    external fun onStartBuffering()
    external fun onEndBuffering()
    external fun onResume()
    external fun onPause()
    external fun onTimedText(id: Int, text: CharSequence)
    external fun onBandwidth(bandwidth: Int)
    external fun onError(message: String, code: Int, type: IviPlayerError.ErrorType)
    external fun onSeek(currentPosition: Int)
    external fun onBuffering(percent: Int)
    external fun onVideoSize(width: Int, height: Int)

    @JvmStatic
    fun getDuration(): Int {
        // The player is queried only while the cached value is not positive; a positive duration
        // stays cached until setDataSource resets it, and negatives are returned as 0.
        if (duration <= 0) {
            duration = player?.getDuration() ?: 0
        }

        return if (duration <= 0) 0 else duration
    }

    @JvmStatic
    @Throws(Exception::class)
    fun getHandler(): Long {
        // Throws if setHandler was never called or was called with 0.
        return handler ?: throw Exception("IviMediaPlayer:: class handler is not initialized")
    }

    @JvmStatic
    fun getPosition(): Int {
        val position: Int? = player?.position
        // The first positive player position clears startPlayerPosition. Example: after
        // seekTo(30000) before playback, this returns 30000 until the player reports a position
        // above 0.
        if (position != null && position > 0) {
            startPlayerPosition = 0
            return position
        }
        
        return startPlayerPosition
    }

    @JvmStatic
    fun isPlaying(): Boolean {
        // False when no player exists.
        return player?.state == IviPlayer.PlayerState.PLAYING
    }

    @JvmStatic
    fun pause() {
        Log.i(TAG, "pause call")
        player?.pause()
    }

    @JvmStatic
    fun release() {
        // The player is taken and its views removed at once, so a setDataSource that follows
        // builds a new player; only the player's own release runs in the background.
        val releasedPlayer = player
        player = null
        BSTBActivity.instance().iviPlayerFrame.removeAllViewsInLayout()
        ThreadUtils.execute {
            // Drops any end-of-buffering report still pending so it does not fire after the
            // release.
            mainLoopHandler.removeCallbacks(endBufferingEvent)
            releasedPlayer?.onActivityPause()
            releasedPlayer?.onActivityStop()
            releasedPlayer?.release()
        }
    }

    @JvmStatic
    fun resume() {
        Log.i(TAG, "resume call")
        player?.resume()
    }

    @JvmStatic
    fun seekTo(position: Int) {
        val state = player?.state
        // Only a playing or paused player seeks now, with the buffering flag cleared and the
        // pending end report cancelled. In any other state the target is stored for onStart, and
        // getPosition reports it meanwhile.
        if (state == IviPlayer.PlayerState.PLAYING || state == IviPlayer.PlayerState.PAUSED) {
            buffering = false
            mainLoopHandler.removeCallbacks(endBufferingEvent)
            player?.seekTo(position)
        } else {
            pendingSeekPosition = position
            startPlayerPosition = position
        }
    }

    @JvmStatic
    fun selectBandwidth(bandwidth: Int) {
        Log.i(TAG, "selectBandwidth, bitrate: $bandwidth")
        val currentLocalization = player?.getCurrentLocalization()
        val qualities = currentLocalization?.qualities
        if (qualities != null) {
            // Bandwidth is matched against the pixel count that updateTracks reports as the
            // bitrate, so a 1280x720 quality matches 921600; with no match the quality stays
            // unchanged, but the tracks are still rebuilt.
            val quality = qualities.firstOrNull { it.width * it.height == bandwidth }
            if (quality != null) {
                player?.setQuality(quality)
            }
        }
        
        player?.let { updateTracks(it) }
    }

    @JvmStatic
    fun setAudioLang(audioLang: String) {
        Log.i(TAG, "setAudioLang, audio: $audioLang")
        audioLanguage = audioLang
        // The language is stored even when there is no player yet and is applied by updateTracks
        // in the next onStart.
        player?.let { updateTracks(it) }
    }

    @JvmStatic
    fun setDataSource(source: IviStreamSource) {
        // An existing player is reused for a new source; a new one is created only after release
        // has cleared it.
        if (player == null) {
            val activity = BSTBActivity.instance()
            // The minimal cache size is only requested below Lollipop
            val cacheSize = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) MINIMAL_CACHE_SIZE else -1
            val newPlayer = IviPlayerFactory.create(activity, activity.iviPlayerFrame, Color.BLACK, playerListener, cacheSize, true)
            // The activity lifecycle is started and resumed on the new player before it is
            // published in the player field.
            newPlayer.onActivityStart()
            newPlayer.onActivityResume()
            player = newPlayer
        }

        // Per-source state is reset so that prepared, the video size and the duration are all
        // re-established for the new content.
        prepared = false
        buffering = false
        currentVideoSize = null
        duration = 0
        Log.d(TAG, "setDataSource: version: ${source.appVersion} "
                + "content: ${source.contentId} trailer: ${source.trailerId}")

        // Posted via ThreadUtils; the frame is switched in before setContent is called.
        ThreadUtils.post {
            BSTBActivity.instance().useIviPlayerFrame()
            player?.setContent(source.appVersion, source.key, source.k1,
                    source.k2, source.sessionId, source.contentId,
                    source.trailerId)
        }
    }

    @JvmStatic
    fun setHandler(handler: Long) {
        this.handler = if (handler != 0L) handler else null
    }

    @JvmStatic
    fun setSubtitlesLanguage(subtitles: String?) {
        Log.i(TAG, "setSubtitlesLanguage, subtitles: $subtitles")
        subtitlesLanguage = subtitles
        player?.let { updateTracks(it) }
    }

    @JvmStatic
    fun stop() {
        player?.stop()
    }

    /**
     * onPrepared fires at most once per source, on the first onStart after setDataSource.
     */
    private fun tryPrepare() {
        if (!prepared) {
            prepared = true
            onPrepared()
        }
    }

    private fun updateTracks(player: IviPlayer) {
        var bandwidth: Int? = null

        // Falls back to the current localization when no localization matches audioLanguage,
        // including when audioLanguage is null and no langCode is null.
        var localization = player.localizations?.firstOrNull { it.langCode == audioLanguage }
        if (localization == null)
            localization = player.currentLocalization

        if (player.currentLocalization != localization) {
            player.setLocalization(localization)
            Log.d(TAG, "currentLocalization $localization = ${player.currentLocalization.langCode}")
        }

        val result = arrayListOf<PlayerTrackInfo>()

        if (localization != null) {
            // Forced subtitles of the localization take precedence over subtitlesLanguage;
            // otherwise a matching subtitle is used, and failing that Subtitles.DEFAULT.
            var lang = localization.forcedSubtitles ?: player.subtitles?.firstOrNull { it.langCode == subtitlesLanguage }
            if (lang == null) lang = Subtitles.DEFAULT

            if (player.currentSubtitles?.langCode != lang!!.langCode) {
                Log.d(TAG, "timedTextLang $lang")
                player.setSubtitles(lang)
            }

            // Ids run on from 1 across all track types. With 2 qualities, 3 localizations, 2
            // subtitles and no forced subtitles: video is 1–2, audio 3–5, DEFAULT 6 and the
            // subtitles 7–8.
            var id = 1
            for (quality in localization.qualities) {
                // The bitrate is the pixel count, so 1920x1080 gives 2073600.
                val bitrate = quality.width * quality.height
                val langCode = localization.langCode ?: PlayerTrackInfo.UNDETERMINED_LANGUAGE

                result.add(PlayerTrackInfo(
                        PlayerTrackInfo.TrackType.MEDIA_TRACK_TYPE_VIDEO,
                        player.currentQuality === quality,
                        bitrate,
                        quality.name,
                        langCode,
                        quality.width,
                        quality.height,
                        0L,
                        id++
                ).apply {
                    if (this.playback)
                        // Records the current quality's bitrate for onBandwidth; this stays null,
                        // and is sent as 0, when no quality is current.
                        bandwidth = this.bitrate
                })
            }

            player.localizations?.forEach {
                result.add(PlayerTrackInfo(
                        PlayerTrackInfo.TrackType.MEDIA_TRACK_TYPE_AUDIO,
                        it.langCode == localization.langCode,
                        id,
                        it.name ?: PlayerTrackInfo.UNDETERMINED_LANGUAGE,
                        it.langCode ?: PlayerTrackInfo.UNDETERMINED_LANGUAGE,
                        0,
                        0,
                        0L,
                        id++
                ))
            }

            // True when subtitles exist and there are no forced subtitles; only then is DEFAULT
            // listed first as a selectable timed-text option.
            val noTimedText = (player.subtitles?.isNotEmpty() ?: false) && localization.forcedSubtitles == null
            listOf(if (noTimedText) Subtitles.DEFAULT else null, *player.subtitles?.toList().orEmpty().toTypedArray())
                    .filterNotNull()
                    .forEach {
                        result.add(PlayerTrackInfo(
                                PlayerTrackInfo.TrackType.MEDIA_TRACK_TYPE_TIMEDTEXT,
                                it.langCode == lang.langCode,
                                id,
                                it.name ?: PlayerTrackInfo.UNDETERMINED_LANGUAGE,
                                it.langCode ?: PlayerTrackInfo.UNDETERMINED_LANGUAGE,
                                0,
                                0,
                                0L,
                                id++
                        ))
                    }
        }

        // The array is replaced wholesale and is empty when no localization could be resolved.
        tracks = result.toTypedArray()

        // Posted, so onBandwidth runs after updateTracks returns.
        ThreadUtils.post { onBandwidth(bandwidth ?: 0) }
    }

    @JvmStatic
    fun getVideoTracks(): List<PlayerTrackInfo> {
        // Each getter filters the array from the last updateTracks and returns an empty list
        // before the first one.
        return tracks.filter { it.trackType == PlayerTrackInfo.TrackType.MEDIA_TRACK_TYPE_VIDEO }
    }

    @JvmStatic
    fun getAudioTracks(): List<PlayerTrackInfo> {
        return tracks.filter { it.trackType == PlayerTrackInfo.TrackType.MEDIA_TRACK_TYPE_AUDIO }
    }

    @JvmStatic
    fun getSubtitleTracks(): List<PlayerTrackInfo> {
        return tracks.filter { it.trackType == PlayerTrackInfo.TrackType.MEDIA_TRACK_TYPE_TIMEDTEXT }
    }

    /**
     * The lifecycle forwarders do nothing when no player exists.
     */
    fun sendActivityPause() {
        player?.onActivityPause()
    }

    fun sendActivityResume() {
        player?.onActivityResume()
    }

    fun sendActivityStart() {
        player?.onActivityStart()
    }

    fun sendActivityStop() {
        player?.onActivityStop()
    }
}
