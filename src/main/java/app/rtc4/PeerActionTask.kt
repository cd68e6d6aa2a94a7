/*
 * Reports a remote peer's first decoded media frame to the active session, run as a Runnable. An
 * actionType of 0 reports video, and any other value reports audio. Both branches map the peer id
 * through the session's streamUsers map, falling back to the raw id when it has no entry. Nothing
 * is reported when the listener's generation is no longer active, so a task queued for an earlier
 * session does nothing.
 */
package app.rtc4

import app.media3.PeerEventHandler
import session.RtcSession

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
                if (session.generations.isActive(handler.generation)) {
                    targetPeerId = session.streamUsers[targetPeerId] ?: targetPeerId
                    session.onFirstRemoteVideoFrame(token, targetPeerId)
                    session.onRemoteVideoPlaying(targetPeerId)
                }
                return
            }
            else -> {
                val handler: PeerEventHandler = room.listener
                var targetPeerId = peerId
                val session = handler.session as RtcSession
                if (session.generations.isActive(handler.generation)) {
                    targetPeerId = session.streamUsers[targetPeerId] ?: targetPeerId
                    session.onFirstRemoteAudioFrame(token, targetPeerId)
                    session.onRemoteAudioPlaying(targetPeerId)
                }
                return
            }
        }
    }
}
