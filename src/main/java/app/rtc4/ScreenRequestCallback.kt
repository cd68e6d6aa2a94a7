/*
 * Runs when a switch of the local video source completes. Source-specific setup, mirroring and the
 * media-state message are applied only on success, and only while the session still publishes the
 * expected track and has not stopped. The wrapped callback always receives the result, whatever
 * happened.
 */
package app.rtc4

import app.rtc3.WhipClient
import app.webrtc.capture.FrameSource2
import com.uu.uusdk.video.RtcScreenVideoRequest

class ScreenRequestCallback(
    val session: RoomPublishController,
    val expectedTrack: WhipClient,
    val sourceType: FrameSource2,
    val core: RtcCallCore,
    val request: Any?,
    val callback: (Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // The identity check on the publisher skips the setup when the publisher was replaced
        // while the request was pending.
        if (success && session.publisher === expectedTrack && !session.stopped.get()) {
            when (sourceType) {
                FrameSource2.NONE -> {}
                FrameSource2.CAMERA -> core.resetCaptureProfile()
                FrameSource2.EXTERNAL -> {
                    core.videoSourceType = VideoSource2.EXTERNAL
                    core.publishEncodingSnapshot()
                }

                // The request must be an RtcScreenVideoRequest here. Any other type throws a
                // ClassCastException.
                FrameSource2.SCREEN -> core.startScreenCapture(request as RtcScreenVideoRequest)
            }
            core.localRenderTarget?.setMirror(core.shouldMirrorLocal())
            core.sendMediaState(
                video = core.isVideoPublishing(),
                source = core.videoSourceType,
            )
        }
        callback.invoke(success)
    }
}
