/*
 * Handles a successful setLocalDescription for an answer by sending that answer through signaling
 * to the peer it belongs to. The answer is read from the shared Ref when the callback fires, not
 * when the observer is built. A peer that is no longer current gets no message.
 */
package app.rtc4

import app.rtc3.WhipHelper.logInfo
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.webrtc.SessionDescription

@Suppress("MaxLineLength")
internal class LocalAnswerObserver(
    call: RtcCallCore,
    peer: PeerConnectionSession,
    private val answer: Ref.ObjectRef<SessionDescription?>,
) : SdpObserverBase("setLocalAnswer", peer, call) {
    override fun onSetSuccess() {
        // The base handling runs first, whatever the peer check below decides.
        super.onSetSuccess()
        val remoteUserId = peer.peerId
        if (!call.isCurrentPeer(peer)) {
            logInfo(
                "RtcCallCore",
                "setLocalDescription(answer) onSetSuccess for stale peer=$remoteUserId; skip sendAnswer"
            )
            return
        }
        val s = call.signaling
        // With no signaling the answer is not sent and nothing is logged.
        if (s != null) {
            val a = answer.element
            // A null answer falls back to an empty sdp and the sdpType answer.
            s.send(
                s.buildMessage(
                    type = "ANSWER",
                    to = remoteUserId,
                    payload = JSONObject()
                        .put("sdp", a?.description ?: "")
                        .put("sdpType", a?.type?.canonicalForm() ?: "answer")
                )
            )
        }
    }
}
