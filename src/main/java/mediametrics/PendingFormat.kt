package mediametrics

import mediacommon.TrackFormat

/**
 * Stand-in: a format that media3's MediaMetricsListener reports with the next metrics (private in
 * the library): the format, its playback session, why it was selected, and the flags its caller
 * passes (6).
 */
class PendingFormat(
    @JvmField val format: TrackFormat,
    @JvmField val sessionId: String,
    @JvmField val selectionReason: Int,
    @JvmField val flags: Int,
)
