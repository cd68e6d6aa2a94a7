package analytics

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultPlaybackSessionManager
import androidx.media3.exoplayer.source.MediaSource
import mediametrics.PendingFormat

/**
 * Stand-in: the state of media3's MediaMetricsListener (private in the library): its playback
 * sessions and the formats waiting to be reported, by track kind.
 */
class MetricsListener : AnalyticsListener {
    @JvmField
    val sessionManager = SessionManager()

    @JvmField
    var pendingVideoFormat: PendingFormat? = null

    @JvmField
    var pendingAudioFormat: PendingFormat? = null

    @JvmField
    var pendingTextFormat: PendingFormat? = null

    /** The playback sessions of a player, one per playlist item (media3's DefaultPlaybackSessionManager). */
    class SessionManager {
        private val manager = DefaultPlaybackSessionManager()

        fun sessionIdFor(timeline: Timeline, periodId: MediaSource.MediaPeriodId): String =
            manager.getSessionForMediaPeriodId(timeline, periodId)
    }
}
