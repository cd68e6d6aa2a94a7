/*
 * Immutable record of the capture state at one moment: wanted and actual source, phase, what
 * blocks publishing, and frame counters keyed by status code and drop reason, defaulting to zero
 * or empty.
 */
package app.webrtc.capture

import app.rtc3.ErrorReason
import app.rtc3.StatusCode

data class FrameSnapshot(
    val externalSelected: Boolean,
    val desiredSource: FrameSource2,
    val actualSource: FrameSource2,
    val phase: Phase,
    val publishBlockers: Set<ActionBlocker>,
    val firstFrameDelivered: Boolean,
    val acceptedFrames: Long = 0,
    val deliveredFrames: Long = 0,
    val rejectedFrames: Map<StatusCode, Long> = emptyMap(),
    val error: ErrorReason? = null,
    val droppedFrames: Map<DropReason, Long> = emptyMap(),
    val queuedFrames: Int = 0,
    val lastFrameError: ErrorReason? = null,
) {
    /**
     * Prints every field under the name Snapshot; equality and copy still come from the data class
     * constructor fields.
     */
    override fun toString(): String =
        "Snapshot(externalSelected=$externalSelected, desiredSource=$desiredSource, actualSource=$actualSource, " +
            "phase=$phase, publishBlockers=$publishBlockers, firstFrameDelivered=$firstFrameDelivered, " +
            "acceptedFrames=$acceptedFrames, deliveredFrames=$deliveredFrames, rejectedFrames=$rejectedFrames, " +
            "error=$error, droppedFrames=$droppedFrames, queuedFrames=$queuedFrames, lastFrameError=$lastFrameError)"
}
