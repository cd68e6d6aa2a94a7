package app.rtc3

/** Where a shared audio-focus session stands; focus counts as held in GAINED, APP_MANAGED and MIX_WITH_OTHERS. */
enum class AudioFocusState {
    INACTIVE,
    REQUESTING,
    GAINED,
    TRANSIENT_LOSS,
    PERMANENT_LOSS,
    DENIED,
    /** The app, not the SDK, manages audio focus. */
    APP_MANAGED,
    MIX_WITH_OTHERS,
    /** Released for good; no further requests are made. */
    CLOSED,
}
