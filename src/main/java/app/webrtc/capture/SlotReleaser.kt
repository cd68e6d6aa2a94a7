package app.webrtc.capture

/**
 * The delivery-time checks of a leased frame: kind 0 asks whether its input is still current,
 * any other kind whether it is still fresh.
 */
internal class SlotReleaser(
    private val pipeline: FramePipeline,
    private val pending: PendingFrame,
    private val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean =
        if (kind == 0) pipeline.isCurrent(pending) else pipeline.isFresh(pending)
}
