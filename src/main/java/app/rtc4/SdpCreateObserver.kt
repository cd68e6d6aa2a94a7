/*
 * Handles the result of creating an offer or an answer. A null description is reported to the
 * call. Otherwise the call's preferred video codec is applied, and the result is set as the local
 * description through the peer's connection holder. The holder is acquired around that call and
 * released in a finally block. The set is skipped and logged when the holder cannot be acquired or
 * is already disposed.
 */
package app.rtc4

import kotlin.jvm.internal.Ref
import util.Logger2
import org.webrtc.SessionDescription

/**
 * A kind of 0 gives answer handling with the "createAnswer" label, and 1 gives offer handling with
 * the "createOffer" label.
 */
class SdpCreateObserver(
    val kind: Int,
    peer: PeerConnectionSession,
    call: RtcCallCore
) : SdpObserverBase(
    if (kind == 1) "createOffer" else "createAnswer",
    peer,
    call
) {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        when (kind) {
            0 -> {
                var finalSdp = sdp
                if (sdp == null) {
                    call.onEmptyLocalSdp("CREATE_ANSWER", peer)
                    return
                }
                // The codec-adjusted description, not the one from WebRTC, is the one passed to
                // setLocalDescription and stored in the observer's reference.
                finalSdp = call.preferCodec(sdp, call.videoCodec)
                val holder = peer.holder
                var applied = false
                // The finally block runs only after a successful acquire, so each acquire gets
                // exactly one release, even if setLocalDescription throws.
                if (holder.acquire()) {
                    try {
                        // A closed holder must not receive a local description
                        if (!holder.disposed) {
                            holder.connection.setLocalDescription(LocalAnswerObserver(call, peer, Ref.ObjectRef<SessionDescription?>().also { it.element = finalSdp }), finalSdp)
                            applied = true
                        }
                    } finally {
                        holder.release()
                    }
                }
                // applied stays false both when acquire fails and when the holder is disposed, so
                // both cases log the same message.
                if (!applied) {
                    Logger2.logError("setLocalDescription(answer) dropped: pc holder closed for peer=", peer.peerId, "RtcCallCore")
                }
            }
            else -> {
                var finalSdp = sdp
                if (sdp == null) {
                    call.onEmptyLocalSdp("CREATE_OFFER", peer)
                    return
                }
                finalSdp = call.preferCodec(sdp, call.videoCodec)
                val holder = peer.holder
                var applied = false
                if (holder.acquire()) {
                    try {
                        if (!holder.disposed) {
                            holder.connection.setLocalDescription(SetLocalOfferObserver(call, peer, Ref.ObjectRef<SessionDescription>().also { it.element = finalSdp }), finalSdp)
                            applied = true
                        }
                    } finally {
                        holder.release()
                    }
                }
                if (!applied) {
                    Logger2.logError("setLocalDescription(offer) dropped: pc holder closed for peer=", peer.peerId, "RtcCallCore")
                }
            }
        }
    }
}
