package app.call.webrtc

import android.os.Handler
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.source.ShuffleOrder

/**
 * Stand-in: media3 ExoPlayerImpl's internals as the merged player code of ObservableProperty reads
 * them (private in the library, which runs that code itself): the playlist and its timeline and
 * shuffle order, the playback info, and the playback thread's handler.
 */
interface PlayerImpl {
    val mediaSourceHolders: ArrayList<*>
    var pendingOperationAcks: Int
    var shuffleOrder: ShuffleOrder
    val playbackInfo: PlaybackInfo
    val internalPlayer: InternalPlayer

    fun getCurrentTimeline(): Timeline

    fun getCurrentItemIndex(): Int

    fun getPlaybackState(): Int

    fun getPlayWhenReady(): Boolean

    fun verifyApplicationThread()

    fun getCurrentWindowIndexInternal(playbackInfo: PlaybackInfo): Int

    fun getContentPositionInternal(playbackInfo: PlaybackInfo): Long

    fun getPeriodPositionAfterTimelineChanged(
        oldTimeline: Timeline,
        newTimeline: PlaylistTimeline,
        currentWindowIndex: Int,
        contentPositionMs: Long,
    ): Pair<Any, Long>?

    fun maskTimelineAndPosition(playbackInfo: PlaybackInfo, timeline: PlaylistTimeline, periodPosition: Pair<Any, Long>?): PlaybackInfo

    fun updatePlaybackInfo(
        playbackInfo: PlaybackInfo,
        timelineChangeReason: Int,
        positionDiscontinuity: Boolean,
        positionDiscontinuityReason: Int,
        discontinuityWindowStartPositionUs: Long,
        oldMaskingMediaItemIndex: Int,
        repeatCurrentMediaItem: Boolean,
    )

    /** The player's state at one moment. */
    interface PlaybackInfo {
        val playbackSuppressionReason: Int
    }

    /** The playback thread. */
    interface InternalPlayer {
        val handler: Handler
    }
}
