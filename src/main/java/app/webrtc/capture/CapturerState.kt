package app.webrtc.capture

/** Lifecycle of an external capturer input. stop() branches on the ordinal, so the order matters. */
enum class CapturerState {
    IDLE,
    STARTING,
    RUNNING,
    STOPPING,
    CLOSING,
    FAILED,
    CLOSED,
}
