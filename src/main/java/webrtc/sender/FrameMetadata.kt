package webrtc.sender

/**
 * Metadata of a video frame.
 *
 * @param captureTimeNs Frame capture time in nanoseconds.
 * @param rotation      Frame rotation.
 * @param qp            Quantizer value used to encode the frame.
 */
data class FrameMetadata(
        val captureTimeNs: Long,
        val rotation: Int,
        val qp: Int?)
