package app.rtc4

import org.webrtc.VideoFrame

/**
 * Sees each captured frame before MultiHolder (kind 5) forwards it to the wrapped CapturerObserver;
 * exceptions thrown here are swallowed by the forwarder.
 */
fun interface FrameTap {
    fun invoke(frame: VideoFrame)
}
