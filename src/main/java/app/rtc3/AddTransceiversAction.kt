/*
 * Adds send-only transceivers for a video track and the owner's audio track to a peer connection,
 * each with one stream id. It stores each resulting transceiver in its Ref holder, so the caller
 * can read it once the callback returns.
 */
package app.rtc3

import app.rtc3.WhipHelper.logVerbose

internal class AddTransceiversAction(
    private val videoTransceiverRef: kotlin.jvm.internal.Ref.ObjectRef<org.webrtc.RtpTransceiver?>,
    private val videoTrack: org.webrtc.VideoTrack?,
    private val audioTransceiverRef: kotlin.jvm.internal.Ref.ObjectRef<org.webrtc.RtpTransceiver?>,
    private val owner: WhipClient,
    private val simulcast: Boolean
) : (org.webrtc.PeerConnection) -> Unit {
    override fun invoke(pc: org.webrtc.PeerConnection) {
        // A null videoTrack leaves this holder null rather than keeping any earlier transceiver.
        videoTransceiverRef.element = videoTrack?.let { track ->
            if (simulcast) {
                val simulcastEncodings = emptyList<org.webrtc.RtpParameters.Encoding>()
                logVerbose("WhipClient", "Adding video track with simulcast encodings: ${simulcastEncodings.size}")
                // Same direction and stream id as the non-simulcast path, plus the encodings list.
                pc.addTransceiver(
                    track,
                    org.webrtc.RtpTransceiver.RtpTransceiverInit(
                        org.webrtc.RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                        listOf("ARDAMSv0"),
                        simulcastEncodings
                    )
                )
            } else {
                pc.addTransceiver(
                    track,
                    org.webrtc.RtpTransceiver.RtpTransceiverInit(
                        org.webrtc.RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                        listOf("ARDAMSv0")
                    )
                )
            }
        }
        // The audio track is read from owner when this runs, not when the action is built; a null
        // track stores null.
        audioTransceiverRef.element = owner.audioTrack?.let { track ->
            pc.addTransceiver(
                track,
                org.webrtc.RtpTransceiver.RtpTransceiverInit(
                    org.webrtc.RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                    listOf("ARDAMSa0")
                )
            )
        }
    }
}
