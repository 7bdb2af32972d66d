/*
 * Immutable description of one player track (video, audio or timed text) with its bitrate, name,
 * language, dimensions, size and id.
 */
package com.talnemex.bstb.iviplayer

data class PlayerTrackInfo(
    val trackType: TrackType,
    val playback: Boolean,
    val bitrate: Int,
    val name: String,
    val lang: String,
    val width: Int,
    val height: Int,
    val size: Long,
    val id: Int
) {
    enum class TrackType {
        MEDIA_TRACK_TYPE_VIDEO,
        MEDIA_TRACK_TYPE_AUDIO,
        MEDIA_TRACK_TYPE_TIMEDTEXT
    }

    companion object {
        const val UNDETERMINED_LANGUAGE = "und"
    }
}
