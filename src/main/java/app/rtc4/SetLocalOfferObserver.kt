/*
 * After the local offer is applied, it sends it as an OFFER signaling message, but only if the
 * peer is still the current one and signaling exists.
 */
package app.rtc4

import app.rtc3.WhipHelper.logInfo
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.webrtc.SessionDescription

class SetLocalOfferObserver(
    val core: RtcCallCore,
    val peer4: PeerConnectionSession,
    val sessionDescription: Ref.ObjectRef<SessionDescription>,
) : SdpObserverBase("setLocalOffer", peer4, core) {
    override fun onSetSuccess() {
        super.onSetSuccess()
        val close = peer4.peerId
        // A peer replaced while setLocalDescription was pending must not send its offer.
        if (!core.isCurrentPeer(peer4)) {
            logInfo("RtcCallCore", "setLocalDescription(offer) onSetSuccess for stale peer=$close; skip sendOffer")
            return
        }
        val signaling = core.signaling
        if (signaling != null) {
            val send = sessionDescription.element
            // If no description was captured, an empty sdp and the type "offer" are sent.
            val description = send?.description ?: ""
            val sdpType = send?.type?.canonicalForm() ?: "offer"
            signaling.send(signaling.buildMessage("OFFER", close, JSONObject().put("sdp", description).put("sdpType", sdpType)))
        }
    }
}
