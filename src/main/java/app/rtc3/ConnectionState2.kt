package app.rtc3

/**
 * Lifecycle of an [RtcSession]. The order matters: SessionEndTask moves only STARTING and ACTIVE
 * (ordinals 1 and 2) to ENDING.
 */
enum class ConnectionState2 {
    DISCONNECTED,
    STARTING,
    ACTIVE,
    ENDING,
    RELEASED,
}
