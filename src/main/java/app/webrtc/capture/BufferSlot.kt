package app.webrtc.capture

import java.nio.ByteBuffer

/** One of the pipeline's frame buffers; inUse is set while a frame holds it. */
internal class BufferSlot {
    var inUse = false
    var buffer: ByteBuffer? = null

    /** Whether a frame holds the slot ([inUse]). */
    val filled: Boolean get() = inUse
}
