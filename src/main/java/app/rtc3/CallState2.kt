package app.rtc3

/**
 * How a submitted audio request ended: ACCEPTED (queued), COMPLETED (nothing left to do) or
 * REJECTED (the second value of the result pair then holds the ErrorReason).
 */
enum class CallState2 {
    ACCEPTED,
    COMPLETED,
    REJECTED,
}
