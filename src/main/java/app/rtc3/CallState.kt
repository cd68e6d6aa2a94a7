package app.rtc3

/** State of the local video capture, as reported to the capture-state callback. */
enum class CallState {
    STOPPED,
    CAPTURING,
    FAILED,
}
