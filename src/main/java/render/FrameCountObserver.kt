/*
 * Counts the frames a WebRTC EGL renderer presents into a shared FrameCounter, and on release
 * zeroes that count and bumps the release count. Draw callbacks are ignored. Every counter write
 * holds the counter's own monitor, so other code touching it can lock on the same object.
 */
package render

import org.webrtc.EglRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer

/**
 * An [EglRenderer.RenderFrameObserver] that counts presented frames and renderer releases.
 */
internal class FrameCountObserver(
    private val frameCounter: FrameCounter
) : EglRenderer.RenderFrameObserver {

    private var lastPresentedTimestamp: Long = Long.MIN_VALUE

    override fun onDrawFrame(frame: VideoFrame, timestampNs: Long) = Unit

    override fun onFramePresented(presentationTimestampNs: Long) {
        // A presentation with the same timestamp as the one before is counted once, e.g.
        // timestamps 100, 100, 200 add 2.
        if (presentationTimestampNs == lastPresentedTimestamp) return
        lastPresentedTimestamp = presentationTimestampNs
        synchronized(frameCounter) {
            frameCounter.framesPresented += 1L
        }
    }

    override fun onRelease() {
        synchronized(frameCounter) {
            frameCounter.framesPresented = 0L
            frameCounter.releaseCount += 1L
        }
    }

    override fun onDrawFrame(frame: VideoFrame, timestampNs: Long, drawer: VideoFrameDrawer) = Unit
}
