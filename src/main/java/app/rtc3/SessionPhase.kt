package app.rtc3

/**
 * Phase of a capture session as published in [SessionSnapshot]: IDLE before anything ran and after
 * a close, STARTED while video is active, STOPPED once it ended.
 */
enum class SessionPhase {
    IDLE,
    STARTED,
    STOPPED,
}
