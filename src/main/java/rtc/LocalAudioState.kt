package rtc

/** State of the local audio capture, reported with a [LocalAudioReason] (RtcSession.setLocalAudioState). */
enum class LocalAudioState {
    /** The microphone captures normally. */
    NORMAL,
    /** The microphone can't be used; the reason says why. */
    UNAVAILABLE,
}
