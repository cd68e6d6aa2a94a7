package app.rtc3

/**
 * The playback state a WHEP player reports. Listeners match on the ordinal (1 connecting, 2
 * playing, 5 failed), so the declaration order is part of the contract.
 */
enum class PlayerState {
    SCPlayerStateIdle,
    SCPlayerStateConnecting,
    SCPlayerStatePlaying,
    SCPlayerStatePaused,
    SCPlayerStateStoppedOrEnded,
    SCPlayerStateFailed,
}
