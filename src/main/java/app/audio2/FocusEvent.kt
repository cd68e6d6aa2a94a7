package app.audio2

/** A platform audio-focus change, as AudioFocusController reports it to FocusChangeCallback. */
enum class FocusEvent {
    GAINED,
    TRANSIENT_LOSS,
    PERMANENT_LOSS,
}
