package app.webrtc.capture

/**
 * Progress of the source a [SourceSnapshot] describes. No code builds a SourceSnapshot yet, so the
 * constants are inferred from its fields, not read from callers.
 */
enum class SnapshotPhase {
    /** Requested, not started yet. */
    PENDING,
    /** Started and still running. */
    RUNNING,
    /** Finished; [SourceSnapshot.error] tells whether it failed. */
    COMPLETED,
}
