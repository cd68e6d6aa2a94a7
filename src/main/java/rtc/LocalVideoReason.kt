package rtc

/** The reason that goes with a [LocalVideoState] change. */
enum class LocalVideoReason {
    OK,
    NO_PERMISSION,
    DEVICE_BUSY,
    CAPTURE_FAILURE,
    IN_BACKGROUND,
    MULTIPLE_FOREGROUND_APPS,
}
