package app.rtc3

/** Where an SDK log line goes; the SDK writes everything to the main channel. */
enum class LogChannel {
    MAIN
}
