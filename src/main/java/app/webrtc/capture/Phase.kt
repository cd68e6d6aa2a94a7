package app.webrtc.capture

/** Phase of the local video source as VideoSourceController.publishState derives it. */
enum class Phase {
    /** No source is active and no error is pending. */
    WAITING,
    /** An entry is starting or retiring. */
    SWITCHING,
    /** The desired source is active. */
    READY,
    /** External output is selected while a screen source is desired. */
    SUSPENDED,
    /** The entry was quarantined or the last start failed. */
    FAILED,
    /** The controller is closed. */
    CLOSED,
}
