package app.webrtc.capture

/**
 * Counters of an external frame session, read together under the pipeline's lock: frames waiting,
 * whether one is being bridged, slots filled, their buffer bytes, frames dropped, whether an input
 * is active, and the counts per submit outcome and per drop reason.
 */
class SessionStats(
    val queueDepth: Int,
    val bridgeCount: Int,
    val filledSlots: Int,
    val bufferBytes: Long,
    val droppedFrames: Long,
    val active: Boolean,
    val stateCounts: Map<FrameState, Long>,
    val reasonCounts: Map<DropReason, Long>,
)
