package rtc

/** Playback state of a remote user's video (RtcSession.setRemoteVideoState). */
enum class RemoteVideoState {
    /** Not played: the user stopped sending, left or is not subscribed. */
    STOPPED,
    /** Subscribed but no frames yet, or buffering. */
    LOADING,
    /** Frames are decoded and shown. */
    PLAYING,
}
