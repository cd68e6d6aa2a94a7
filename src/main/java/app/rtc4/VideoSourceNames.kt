package app.rtc4

// The local video source kind ([VideoSource2]) as the call core and the signaling handler name it.
typealias VideoSourceType = VideoSource2
typealias VideoSource = VideoSource2

/** The hooks PostedResultTask puts on the external capturer of a bridge (kind 0 stop, 1 dispose). */
typealias ExternalVideoHook = ActionCallback
