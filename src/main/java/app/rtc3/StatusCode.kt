package app.rtc3

/**
 * Status of a pushed external video frame, one constant per FrameOutcome of the same name
 * (RtcSession looks it up with valueOf). StatusEntry.STATUSES holds one entry each.
 */
enum class StatusCode {
    ACCEPTED,
    BUSY,
    INVALID_ARGUMENT,
    NOT_READY,
    CLOSED,
    BUFFER_FULL,
    STALE_TIMESTAMP,
    DISABLED,
    INTERNAL_ERROR,
    SUSPENDED,
}
