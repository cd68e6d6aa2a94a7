package app.webrtc.capture

import java.nio.ByteBuffer

/**
 * Immutable CPU I420 frame.
 */
data class I420InputFrame(
    val width: Int,
    val height: Int,
    val y: ByteBuffer,
    val strideY: Int,
    val u: ByteBuffer,
    val strideU: Int,
    val v: ByteBuffer,
    val strideV: Int,
    val rotation: Int,
    val timestampUs: Long? = null,
)
