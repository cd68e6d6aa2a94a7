package app.rtc4

// The local video source kind ([VideoSource2]) as the call core and the signaling handler name it.
typealias VideoSourceType = VideoSource2
typealias VideoSource = VideoSource2
