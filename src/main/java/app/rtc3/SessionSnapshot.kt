/*
 * Plain holder of a session's phase, readiness flags, retry counts, last status and three stats
 * values.
 */
package app.rtc3

class SessionSnapshot(
    val phase: SessionPhase,
    val iceConnected: Boolean,
    val dtlsReady: Boolean,
    val videoReady: Boolean,
    val retryCount: Int?,
    val maxRetries: Int?,
    val lastStatus: Int?,
    val inboundStats: ErrorReason?,
    val outboundStats: ErrorReason?,
    val remoteStats: ErrorReason?,
)
