package app.media2

import app.observe.ObserverFactory
import app.rtc3.VideoSourceController
import app.rtc3.WhipClient
import app.webrtc.capture.FrameSource

/**
 * Frame-source factory of a group call's external video input: the input feeds the room's
 * publisher through its external video source controller.
 */
class PublisherCaptureTarget(val publisher: WhipClient) : ObserverFactory {
    override fun createObserver(): FrameSource = VideoSourceController(publisher)
}
