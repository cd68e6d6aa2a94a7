package app.webrtc.capture

/** The outcome of a submitted frame; the frame pipeline counts each in [FramePipeline.frameStateCounts]. */
typealias FrameState = app.rtc3.SubmitResult
