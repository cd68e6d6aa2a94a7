package app.rtc3

/**
 * Result of submitting one external video frame. The order matches the native push codes 0 to 6
 * (ACCEPTED to STALE_TIMESTAMP); CLOSED and INTERNAL_ERROR follow.
 */
enum class SubmitResult {
    ACCEPTED,
    BUSY,
    INVALID_ARGUMENT,
    DISABLED,
    STALE_GENERATION,
    BUFFER_FULL,
    STALE_TIMESTAMP,
    CLOSED,
    INTERNAL_ERROR,
}
