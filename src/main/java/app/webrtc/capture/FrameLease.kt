package app.webrtc.capture

import app.rtc3.FrameHandle
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A frame taken from the pipeline for delivery. isCurrent and isFresh recheck, at delivery time,
 * that the frame's input is still current and the frame not too old.
 */
internal class FrameLease(
    val buffer: FrameHandle,
    val isCurrent: () -> Boolean,
    val isFresh: () -> Boolean,
) {
    val cancelled = AtomicBoolean(false)
}
