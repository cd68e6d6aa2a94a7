package app.webrtc.capture

import org.webrtc.EglBase
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import java.nio.ByteBuffer

/**
 * Turns submitted I420 frames into WebRTC frames for a capturer bound to [eglContext]. Each frame
 * is copied into a new buffer, so the caller may reuse its planes at once.
 */
internal class EglFrameSource(val eglContext: EglBase.Context) {
    fun toVideoFrame(frame: I420InputFrame): VideoFrame {
        val buffer = JavaI420Buffer.allocate(frame.width, frame.height)
        val chromaWidth = (frame.width + 1) / 2
        val chromaHeight = (frame.height + 1) / 2
        copyPlane(frame.y, frame.strideY, buffer.dataY, buffer.strideY, frame.width, frame.height)
        copyPlane(frame.u, frame.strideU, buffer.dataU, buffer.strideU, chromaWidth, chromaHeight)
        copyPlane(frame.v, frame.strideV, buffer.dataV, buffer.strideV, chromaWidth, chromaHeight)
        // Without a timestamp of its own, the frame is stamped now.
        val timestampNs = frame.timestampUs?.let { it * 1_000 } ?: System.nanoTime()
        return VideoFrame(buffer, frame.rotation, timestampNs)
    }

    private fun copyPlane(source: ByteBuffer, sourceStride: Int, destination: ByteBuffer, destinationStride: Int, rowBytes: Int, rows: Int) {
        // Works on duplicates, so neither buffer's position changes.
        val from = source.duplicate()
        val to = destination.duplicate()
        val start = from.position()
        repeat(rows) { row ->
            from.limit(from.capacity())
            from.position(start + row * sourceStride)
            from.limit(from.position() + rowBytes)
            to.position(row * destinationStride)
            to.put(from)
        }
    }
}
