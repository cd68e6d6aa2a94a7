package app.rtc4

/** How [RtcSessionVideoConfig]'s bitrate bounds are read; only the default is named by callers. */
enum class VideoBitrateMode {
    STANDARD,
}
