/*
 * Forwards a remote peer's new video size to the session. It maps the stream id to a user id
 * through streamUsers and skips the update when the listener's generation is stale.
 */
package app.rtc4

import session.RtcSession

internal class PeerResolutionTask(
    private val room: RtcCallCore,
    private val peerId: String,
    private val width: Int,
    private val height: Int,
) : Runnable {

    override fun run() {
        val handler = room.listener
        val session = handler.session as RtcSession
        if (!session.generations.isActive(handler.generation)) {
            return
        }
        val targetUserId = session.streamUsers[peerId] ?: peerId
        session.onRemoteVideoSizeChanged(width, height, targetUserId)
    }
}
