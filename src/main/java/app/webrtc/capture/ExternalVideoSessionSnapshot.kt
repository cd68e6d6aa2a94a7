package app.webrtc.capture

import app.rtc3.ErrorReason

/** Immutable diagnostic state for an external frame session. */
data class ExternalVideoSessionSnapshot(
    val token: SourceIdentity?,
    val capturedFrames: Long,
    val error: Throwable? = null,
    val droppedFrames: Map<String, Long>,
    val queuedFrames: Int,
    val frameError: ErrorReason?,
)
