package app.rtc3

/**
 * An event of the audio capture device, in ordinal order. LeaveTask.applyState acts on
 * CAPTURE_STARTED (2, a recovery), CAPTURE_INTERRUPTED (3), PERMISSION_DENIED (5) and
 * CAPTURE_FAILED (7, with an [ErrorReason]); the others leave the local audio state alone.
 */
enum class AudioDeviceEvent {
    ROUTE_CHANGED,
    CAPTURE_STOPPED,
    CAPTURE_STARTED,
    CAPTURE_INTERRUPTED,
    CAPTURE_SILENCED,
    PERMISSION_DENIED,
    PLAYBACK_FAILED,
    CAPTURE_FAILED,
}
