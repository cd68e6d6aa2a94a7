/*
 * Video sink that discards every frame it receives without touching it.
 */
package render

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class NoOpVideoSink : VideoSink {
    override fun onFrame(frame: VideoFrame) = Unit
}
