package app.rtc3

/**
 * How remote video is decoded. AUTO lets the factory pick; HARDWARE and SOFTWARE prefer one kind;
 * the *_ONLY values allow no fallback, so a failure of that decoder fails playback.
 */
enum class VideoDecodeStrategy {
    AUTO,
    HARDWARE,
    SOFTWARE,
    HARDWARE_ONLY,
    SOFTWARE_ONLY,
}
