package app.rtc4

/**
 * Why a participant's video is off. The order matters: SqlCallHandler.videoOffReasonName maps the
 * ordinals 0, 1 and 2 to "user", "background" and "unavailable".
 */
enum class VideoOffReason {
    USER,
    BACKGROUND,
    UNAVAILABLE,
}
