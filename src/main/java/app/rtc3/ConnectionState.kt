package app.rtc3

/**
 * Connection state a WHIP publisher reports to its listener. The order matters: listeners
 * dispatch on the ordinal (Connecting 1, Publishing 2, Reconnecting 3, Failed 5).
 */
enum class ConnectionState {
    Idle,
    Connecting,
    Publishing,
    Reconnecting,
    Stopped,
    Failed,
}

/** The name SDP failure reports use for the publisher's [ConnectionState]. */
typealias PublishState = ConnectionState
