package app.webrtc.capture

/** Lifecycle of one source entry of VideoSourceController. */
enum class EntryState {
    /** The producer was asked to start and has not confirmed yet. */
    STARTING,
    /** The producer confirmed its start. */
    ACTIVE,
    /** The producer is being stopped. */
    RETIRING,
    /** The producer did not stop in time and is given up. */
    QUARANTINED,
}
