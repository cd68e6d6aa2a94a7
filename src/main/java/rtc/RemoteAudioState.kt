package rtc

/** Playback state of a remote user's audio (RtcSession.setRemoteAudioState). */
enum class RemoteAudioState {
    /** Not played: the user stopped sending, left or is not subscribed. */
    STOPPED,
    /** Subscribed but no audio yet, or buffering. */
    LOADING,
    /** Audio arrives and is played. */
    PLAYING,
}
