package app.callback

import app.rtc3.WhepClient
import java.util.concurrent.atomic.AtomicLong
import org.webrtc.VideoFrame

/**
 * Observer of every remote video frame the proxy sink sees (before its frame filter). [kind] 19
 * watches the rotated frame size and passes each change, and the first size of a playback, to the
 * client's frameSink.
 */
class FrameEventCallback(private val client: WhepClient, private val kind: Int) : (VideoFrame) -> Unit {
    /** The last reported size packed as width shl 32 or height; -1 before the first frame. */
    val lastSequence = AtomicLong(-1L)

    override fun invoke(frame: VideoFrame) {
        val width = frame.rotatedWidth
        val height = frame.rotatedHeight
        val packed = (width.toLong() shl 32) or (height.toLong() and 0xffffffffL)
        if (lastSequence.getAndSet(packed) != packed) {
            client.frameSink?.invoke(width, height)
        }
    }
}
