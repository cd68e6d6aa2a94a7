package com.uu.uusdk.video

import app.webrtc.capture.FrameProducer
import app.webrtc.capture.SourceGraph

/**
 * Screen-share host of a call core (app.rtc4.VideoSinkAdapter): told when a source graph delivers
 * a frame, is detached or released, and when a producer changed.
 */
interface VideoSinkListener {
    fun onFrame(profile: SourceGraph)

    fun onDetach(identity: Any)

    fun onRelease(identity: Any)

    fun onProducerChanged(producer: FrameProducer)
}
