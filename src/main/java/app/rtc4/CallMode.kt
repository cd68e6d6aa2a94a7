package app.rtc4

/**
 * Call topology of a session: a one-to-one call or a group room.
 */
enum class CallMode {
    ONE_TO_ONE,
    GROUP,
}
