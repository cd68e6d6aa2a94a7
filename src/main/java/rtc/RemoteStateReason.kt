package rtc

/** The reason that goes with a [RemoteVideoState] or [RemoteAudioState] change. */
enum class RemoteStateReason {
    /** The session's own change, e.g. the first frame after a subscription. */
    INTERNAL,
    /** No progress for two stats polls in a row. */
    BUFFERING_BEGIN,
    /** Progress again after buffering. */
    BUFFERING_END,
    /** The remote user started sending. */
    REMOTE_STARTED,
    /** The remote user stopped sending. */
    REMOTE_STOPPED,
    /** The remote user left the call. */
    REMOTE_OFFLINE,
    /** The remote user's app went to the background. */
    REMOTE_IN_BACKGROUND,
    /** The remote user's media is unavailable (e.g. the camera can't be used). */
    REMOTE_UNAVAILABLE,
}
