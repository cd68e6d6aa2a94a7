package app.rtc3

/**
 * Which kind of media node the proxy address resolver asks for; its name is sent as the
 * media_type header (signaling for calls, RTC for WHEP playback).
 */
enum class QoeSignalMode {
    SIGNALING,
    RTC,
}
