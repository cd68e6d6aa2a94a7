package app.rtc4

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

internal class PeerVideoSink(
    private val room: RtcCallCore,
    private val target: VideoSink,
    private val peerId: String,
) : VideoSink {
    private val lock = Any()
    private var enabled = true

    /**
     * Frames are dropped while disabled. Join and resolution are recorded before dispatch and
     * forwarding, all under one lock.
     */
    override fun onFrame(frame: VideoFrame) {
        synchronized(lock) {
            if (!enabled) {
                return
            }
            room.recordRemoteJoin(peerId)
            room.updateResolution(peerId, frame.rotatedWidth, frame.rotatedHeight)
            room.dispatchFrame(frame, peerId)
            target.onFrame(frame)
        }
    }
}
