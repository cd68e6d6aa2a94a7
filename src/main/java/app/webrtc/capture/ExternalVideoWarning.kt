package app.webrtc.capture

/** Misuse of the external video input, each reported once per source (ValueMapper kind 0 logs it). */
enum class ExternalVideoWarning {
    /** Frames are accepted while local video is disabled, so they preview but do not publish. */
    EXTERNAL_WITH_VIDEO_DISABLED,
    /** A frame was pushed while the external source is not enabled. */
    PUSH_WITHOUT_EXTERNAL_SOURCE,
}
