package app.rtc3

/** How a signaling error is treated: FATAL ends the session, TRANSIENT allows a retry. */
enum class ErrorSeverity {
    FATAL,
    TRANSIENT,
}
