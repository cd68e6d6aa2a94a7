package rtc

/** State of the local screen share (RtcSession.setScreenShareState). */
enum class ScreenShareState {
    STARTED,
    STOPPED,
}
