package app.rtc3

/** The SDK log level picked from CONFIGURED_LOG_LEVEL, most verbose first; OFF writes nothing. */
enum class QuadDoubleBRecord {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    OFF,
}
