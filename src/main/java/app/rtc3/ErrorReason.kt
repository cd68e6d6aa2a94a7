package app.rtc3

/**
 * Why an audio or capture request was refused or a capture session failed. A null reason means
 * success. PERMISSION_REQUIRED, DEVICE_UNAVAILABLE and TIMEOUT are the capture errors 1, 2 and 3
 * that the audio device module reports (AudioSession.reasonFromCode).
 */
enum class ErrorReason {
    /** The session is closed or released, or the pipeline is not ready. */
    INVALID_STATE,
    /** Native audio is off or the bridge versions do not match. */
    UNSUPPORTED,
    /** Another user holds the resource, or the request queue is full. */
    RESOURCE_BUSY,
    /** The microphone permission is missing. */
    PERMISSION_REQUIRED,
    /** The capture device could not be opened. */
    DEVICE_UNAVAILABLE,
    /** Capture did not stop or start in time. */
    TIMEOUT,
    /** An unexpected failure inside the SDK. */
    INTERNAL,
}
