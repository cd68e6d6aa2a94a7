/*
 * SdpObserver base that logs each create and set callback under its tag. It turns create or set
 * failures into a session-ending error on the call, but only while its peer is still the call's
 * current peer. The failure callbacks are final, so subclasses can change only the success
 * callbacks.
 */
package app.rtc4

import app.rtc3.WhipHelper
import java.util.Locale
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

abstract class SdpObserverBase(
    val tag: String,
    val peer: PeerConnectionSession,
    val call: RtcCallCore
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription?) {
        WhipHelper.logVerbose("RtcCallCore", tag + " onCreateSuccess (" + description?.type + ")")
    }

    final override fun onCreateFailure(error: String?) {
        WhipHelper.logWarn("RtcCallCore", tag + " onCreateFailure " + error)
        reportFailure("SDP_CREATE_FAILED", error)
    }

    override fun onSetSuccess() {
        WhipHelper.logVerbose("RtcCallCore", "$tag onSetSuccess")
    }

    final override fun onSetFailure(error: String?) {
        WhipHelper.logWarn("RtcCallCore", tag + " onSetFailure " + error)
        reportFailure("SDP_SET_FAILED", error)
    }

    fun reportFailure(code: String, detail: String?) {
        // A failure from a peer that is no longer current is only logged at info level, so a
        // replaced connection cannot end the session.
        if (!call.isCurrentPeer(peer)) {
            WhipHelper.logInfo(
                "RtcCallCore",
                tag + " " + code + " ignored for stale peer=" + peer.peerId
            )
        } else {
            val lower = code.lowercase(Locale.ROOT)
            // For example, code SDP_SET_FAILED with detail x gives "sdp_set_failed: x"; a null
            // detail leaves an empty text after the colon.
            val message = lower + ": " + (detail ?: "")
            val loc = Locale.US
            // The context marks the failure non-recoverable and session-ending, scoped to the peer
            // connection, with the tag upper-cased in Locale.US as the transport detail code.
            call.reportError(
                message,
                InteractiveFailureContext(
                    errorCode = code,
                    phase = "SDP_NEGOTIATION",
                    recoverable = false,
                    failureScope = "PEER_CONNECTION",
                    endsSession = true,
                    classificationSource = "LIBWEBRTC_CALLBACK",
                    transportDetailCode = tag.uppercase(loc),
                    nativeErrorDomain = "LIBWEBRTC",
                    nativeErrorName = code,
                    peerUserId = peer.peerId,
                ),
                null,
                { StaleCheckAction(1, peer, call).invoke() }
            )
        }
    }
}
