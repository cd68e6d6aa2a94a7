/*
 * Wraps a remote peer's video sink. While enabled, each frame marks the peer as published, reports
 * its rotated size, feeds the room's render observers and then reaches the target sink, all under
 * lock.
 */
package app.rtc4

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class PeerVideoSink(
    private val room: RtcCallCore,
    private val target: VideoSink,
    private val peerId: String,
) : VideoSink {
    val lock = Any()
    var enabled = true

    override fun onFrame(frame: VideoFrame) {
        synchronized(lock) {
            if (!enabled) {
                return
            }
            room.notifyUserPublished(peerId)
            room.onRemoteVideoSize(peerId, frame.rotatedWidth, frame.rotatedHeight)
            room.dispatchRenderObservers(frame, peerId)
            target.onFrame(frame)
        }
    }
}
