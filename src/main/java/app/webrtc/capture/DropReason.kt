package app.webrtc.capture

/** Why an external frame was dropped. The pipeline counts drops by ordinal. */
enum class DropReason {
    /** A newer frame replaced it before it was taken. */
    REPLACED,
    /** It waited too long, or the clock went backwards. */
    STALE_FRAME,
    /** The input was restarted, stopped or closed. */
    SOURCE_CHANGED,
    /** The sink threw while taking it. */
    DELIVERY_FAILED,
}
