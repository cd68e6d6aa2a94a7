package app.webrtc.capture

import app.rtc3.RtcSession

/**
 * A per-user task queued on the UU session's main thread. kind 2 blocks ([flag] true) or allows
 * ([flag] false) the remote video of [userId]: the choice is kept in the engine's video block list,
 * so a later call start applies it again, and handed to the running call core.
 */
class UserCallAction(
    private val kind: Int,
    private val session: RtcSession,
    private val userId: String,
    private val flag: Boolean,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            2 -> {
                session.checkNotReleased()
                val engine = session.engine
                if (flag) {
                    if (userId !in engine.videoSubscriptions) engine.videoSubscriptions.add(userId)
                } else {
                    engine.videoSubscriptions.remove(userId)
                }
                engine.mediaBackend?.setRemoteVideoAllowed(userId, !flag)
                // The bridge records the subscription: a subscribed user's view is bound to the call,
                // an unsubscribed one's renderer is released (its view stays recorded).
                val bridge = session.listener?.session
                if (bridge != null) {
                    if (flag) {
                        if (bridge.subscribedUsers.remove(userId)) session.detachRenderer(userId)
                    } else if (bridge.subscribedUsers.add(userId)) {
                        bridge.attachRenderer(userId)
                    }
                }
            }
            else -> throw IllegalArgumentException("UserCallAction kind $kind")
        }
    }
}
