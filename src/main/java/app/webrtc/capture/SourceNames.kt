package app.webrtc.capture

// The video source controller's names for the source kind, the video phase, what blocks
// publishing and the outcome of a delivered frame.
typealias SourceType = FrameSource2
typealias VideoPhase = Phase
typealias PublishBlocker = ActionBlocker
typealias DeliveryOutcome = app.rtc3.StatusCode
typealias BlockReason = ActionBlocker
typealias CaptureSource = FrameSource2
typealias FrameOutcome = app.rtc3.StatusCode
