/*
 * Bundles a FrameSnapshot with the input and statistics source, plus the frame, drop and error
 * totals held in the retired fields; toString prints all six.
 */
package app.webrtc.capture

import app.rtc3.ErrorReason

data class PipelineView(
    val snapshot: FrameSnapshot,
    val input: Input?,
    val statsInput: FrameSource?,
    val retiredFrames: Long,
    val retiredDrops: Map<DropReason, Long>,
    val retiredFrameError: ErrorReason?,
) {
    override fun toString(): String =
        "View(snapshot=$snapshot, input=$input, statsInput=$statsInput, retiredFrames=$retiredFrames, " +
            "retiredDrops=$retiredDrops, retiredFrameError=$retiredFrameError)"
}
