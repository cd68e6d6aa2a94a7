/*
 * Adapts RtcSession callbacks by a kind code: kind 0 runs a given callback on the session's main
 * handler, and any other kind takes a FrameSnapshot and tells the session its video source state
 * changed.
 */
package app.rtc4

import app.webrtc.capture.FrameSnapshot
import session.RtcSession

internal class ListenerAdapter(
    private val owner: RtcSession,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            @Suppress("UNCHECKED_CAST")
            val callback = value as () -> Unit
            owner.mainHandler.post { callback() }
            Unit
        }
        else -> {
            // The cast only checks the type; the snapshot's contents are not read.
            value as FrameSnapshot
            owner.onVideoSourceStateChanged()
            Unit
        }
    }
}
