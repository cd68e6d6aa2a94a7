/*
 * Asks a PeerConnection for an SDP offer when invoked. It passes the session id, generation,
 * ICE-restart flag, peer holder and route to an OfferSdpObserver, which receives the offer result.
 */
package app.rtc3

import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

class OfferCreator(
    private val owner: WhipClient,
    private val sessionId: Long,
    private val generation: Long,
    private val iceRestart: Boolean,
    private val config: PeerConnectionHolder,
    private val observer: HttpRoute,
) : Function1<PeerConnection, Unit> {
    override fun invoke(pc: PeerConnection) {
        // Empty MediaConstraints are passed, so this call adds no offer options of its own.
        pc.createOffer(
            OfferSdpObserver(
                owner,
                sessionId,
                generation,
                iceRestart,
                this.config,
                observer,
            ),
            MediaConstraints()
        )
    }
}
