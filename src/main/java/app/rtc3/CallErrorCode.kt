package app.rtc3

/** Reason that goes with a local capture [CallState]. */
enum class CallErrorCode {
    OK,
    NO_PERMISSION,
    DEVICE_BUSY,
    CAPTURE_FAILURE,
    IN_BACKGROUND,
    MULTIPLE_FOREGROUND_APPS,
}
