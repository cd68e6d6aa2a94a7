package rtc

/** The reason that goes with a local audio state change (RtcSession.setLocalAudioState). */
enum class LocalAudioReason {
    /** The microphone permission is missing. */
    NO_PERMISSION,
    /** Another app holds the microphone. */
    OCCUPIED_BY_OTHER_APP,
    /** An unexpected failure, e.g. the session registry reports no registration. */
    INTERNAL,
    /** Audio is not being published. */
    NOT_PUBLISHING,
    /** Capture works again after being unavailable. */
    RECOVERED,
}
