package app.rtc3

/** Orientation a stream is published in ([StreamConfig.orientation]). */
enum class Orientation {
    PORTRAIT,
}
