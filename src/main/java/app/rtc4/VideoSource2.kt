package app.rtc4

/**
 * Source of the local video. The order matters: SqlCallHandler.sourceName maps the ordinals 0, 1
 * and 2 to "camera", "screen" and "camera" (external frames are announced as camera video).
 */
enum class VideoSource2 {
    CAMERA,
    SCREEN,
    EXTERNAL,
}
