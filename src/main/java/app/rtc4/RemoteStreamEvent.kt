package app.rtc4

/**
 * Event reported to the listener for one remote user's stream through
 * RtcCallCore.postRemoteStreamEvent.
 */
enum class RemoteStreamEvent {
    CONNECTED,
    RECONNECTING,
    LOST,
}
