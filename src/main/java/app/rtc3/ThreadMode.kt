package app.rtc3

/** The log stream an RtcLogger message belongs to. */
enum class ThreadMode {
    RTC
}
