package rtc

/** State of the local video capture as the session reports it (RtcSession.setLocalVideoState). */
enum class LocalVideoState {
    STOPPED,
    CAPTURING,
    FAILED,
}
