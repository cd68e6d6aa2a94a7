package app.observe

import app.webrtc.capture.FrameSource

/** Makes the frame source that feeds a call's video input. */
interface ObserverFactory {
    fun createObserver(): FrameSource
}
