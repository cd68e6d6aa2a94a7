package app.rtc3

import org.webrtc.VideoFrame

/**
 * A CPU frame backed by an I420 buffer. The frame takes over the one reference the caller holds
 * (as returned by VideoFrame.Buffer.toI420), so release gives that reference back.
 */
class I420Frame(@JvmField val buffer: VideoFrame.I420Buffer) : RefCountedVideoFrame {
    override fun getWidth(): Int = buffer.width

    override fun getHeight(): Int = buffer.height

    override fun retain() {
        buffer.retain()
    }

    override fun release() {
        buffer.release()
    }
}
