package app.rtc3

/**
 * Which output a route control asks for: FOLLOW_SYSTEM prefers an external device, then the
 * owner's default built-in output; SPEAKER and EARPIECE force that built-in output.
 */
enum class OutputMode {
    FOLLOW_SYSTEM,
    SPEAKER,
    EARPIECE,
}
