package app.webrtc.capture

/**
 * Why the source a [SourceSnapshot] describes was cancelled. No code builds a SourceSnapshot yet,
 * so the constants are inferred from its fields, not read from callers.
 */
enum class CancelReason {
    /** Its owner was released. */
    RELEASED,
    /** A newer request replaced it. */
    SUPERSEDED,
}
