package app.rtc4

/**
 * The call's connection state as the session reports it to its delegate
 * (session.RtcSession.setConnectionState).
 */
enum class ConnectionState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    FAILED,
    DISCONNECTED,
}
