package app.rtc3

/**
 * How far a video source declaration got when its caller stopped waiting
 * ([app.webrtc.capture.VideoSourceException.outcome]).
 */
enum class DeclareOutcome {
    /** The declaration was cancelled before it ran. */
    CANCELLED,
    /** The declaration had started; its final state must be queried. */
    STARTED,
}
