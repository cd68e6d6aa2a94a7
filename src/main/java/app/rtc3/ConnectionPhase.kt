package app.rtc3

/**
 * Connection phase of a UU channel session; app.rtc5.RtcSession.phaseCode maps ordinals 0 to 6 to
 * the same numbers, so the order matters. (Constant names are not known from the callers.)
 */
enum class ConnectionPhase {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING,
    FAILED,
    RELEASED,
}
