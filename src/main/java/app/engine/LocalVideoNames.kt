package app.engine

// The call core's names for the local video state and reason, the publish failure and a CPU frame.
typealias LocalVideoState = app.rtc3.CallState
typealias LocalVideoReason = app.rtc3.CallErrorCode
typealias PublishFailure = app.rtc3.ErrorReason
typealias RenderFrame = app.rtc3.FrameHandle
