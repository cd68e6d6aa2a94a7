package app.rtc4

import app.media3.ReceiverDispatcher
import app.rtc3.SubmitResult
import app.util.snapshotStatistics
import app.webrtc.capture.ExternalVideoCapturer
import app.webrtc.capture.ExternalVideoSessionSnapshot
import app.webrtc.capture.FrameSource
import app.webrtc.capture.I420Frame
import app.webrtc.capture.SourceIdentity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Forwards frames to the owner's capturer only while this bridge's pipeline is still the owner's
 * active one and it has not been stopped.
 */
class VideoSourceBridge(
    val owner: RtcCallCore,
) : FrameSource {
    val stopped = AtomicBoolean(false)
    val active = AtomicBoolean(true)

    @Volatile var pipeline: ExternalVideoCapturer? = null
    @Volatile var sourceFactory: ReceiverDispatcher? = null
    @Volatile var frameListener: (() -> Unit)? = null

    override fun startVideo(callback: (Boolean) -> Unit) {
        owner.onFutureComplete(
            owner.captureFactory().start(PostedResultTask(this, owner, 1)),
            callback,
        )
    }

    override fun stopVideo(callback: (Boolean) -> Unit) {
        // Cancelling before the stop request makes requestFrame reject frames that arrive while
        // the stop is still pending.
        active.set(false)
        cancel()
        owner.onFutureComplete(
            owner.captureFactory().stop(PostedResultTask(this, owner, 0)),
            callback,
        )
    }

    override fun cancel() {
        // stopped is only ever set here, never cleared, so a cancelled bridge rejects every later
        // frame.
        stopped.set(true)
        pipeline?.invalidateSession()
    }

    override fun snapshot(): ExternalVideoSessionSnapshot {
        val capturer = pipeline
        // The token is only reported while this bridge still drives the owner's active capturer
        val current = capturer?.currentToken?.takeIf {
            !stopped.get() && owner.activeCapturer === capturer && owner.localVideoActive
        }
        return snapshotStatistics(capturer, current)
    }

    override fun setFactory(factory: ReceiverDispatcher) {
        sourceFactory = factory
    }

    override fun requestFrame(token: SourceIdentity, frame: I420Frame): SubmitResult {
        if (stopped.get()) return SubmitResult.STALE_GENERATION
        val capturer = pipeline ?: return SubmitResult.DISABLED
        // A replaced capturer makes this bridge stale even though its own pipeline is still set.
        if (owner.activeCapturer !== capturer) return SubmitResult.STALE_GENERATION
        return capturer.submitFrame(token, frame)
    }

    override fun setListener(listener: () -> Unit) {
        frameListener = listener
    }
}
