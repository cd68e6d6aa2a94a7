package app.rtc4

import app.media3.PeerEventHandler
import session.RtcSession

/**
 * Posted for a peer buffering event: actionType 0 reports video buffering and any other value
 * reports audio. Nothing happens once the session is no longer active.
 */
internal class PeerActionTask(
    private val room: RtcCallCore,
    private val peerId: String,
    private val token: Long,
    private val actionType: Int,
) : Runnable {

    override fun run() {
        when (actionType) {
            0 -> {
                val handler: PeerEventHandler = room.listener
                var targetPeerId = peerId
                val session = handler.session as RtcSession
                if (session.sessionTracker.isActive(handler.sessionId)) {
                    // The peer id is mapped through executor when it has an entry, and used as is
                    // otherwise.
                    targetPeerId = session.executor[targetPeerId] ?: targetPeerId
                    session.reportVideoBuffering(token, targetPeerId)
                    session.onVideoBufferingEnd(targetPeerId)
                }
                return
            }
            else -> {
                val handler: PeerEventHandler = room.listener
                var targetPeerId = peerId
                val session = handler.session as RtcSession
                if (session.sessionTracker.isActive(handler.sessionId)) {
                    targetPeerId = session.executor[targetPeerId] ?: targetPeerId
                    session.reportAudioBuffering(token, targetPeerId)
                    session.onAudioBufferingEnd(targetPeerId)
                }
                return
            }
        }
    }
}
