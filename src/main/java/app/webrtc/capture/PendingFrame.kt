/*
 * Pairs a frame handle with the token it was submitted under and its arrival time in microseconds.
 */
package app.webrtc.capture

import app.rtc3.FrameHandle

internal data class PendingFrame(
    val token: SourceIdentity,
    val frame: FrameHandle,
    val receivedAtUs: Long,
) {
    override fun toString(): String = "Pending(token=$token, frame=$frame, receivedAtUs=$receivedAtUs)"
}
