package call

import qoe.CallStatsTracker
import session.RtcSession

/**
 * Runs one call-session event on the main thread, chosen by [kind]. Kind 2 sends a peer's event
 * of the call core to the session's QoE tracker, keyed by the peer's user id.
 */
class SessionEventTask(
    @JvmField val session: RtcSession,
    @JvmField val event: String,
    @JvmField val peerKey: String,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            2 -> session.qoeTracker.emitEvent(event, CallStatsTracker.toStatsMap("peerUserId" to peerKey))
            else -> throw IllegalArgumentException("Unknown session event kind $kind")
        }
    }
}
