package app.webrtc.capture

/**
 * Kind of video source a producer stands for. Callers branch on the ordinal, so the order matters.
 */
enum class FrameSource2 {
    NONE,
    CAMERA,
    EXTERNAL,
    SCREEN,
}
