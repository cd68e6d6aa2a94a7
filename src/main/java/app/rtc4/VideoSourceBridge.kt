/*
 * Feeds externally produced I420 frames into the owner's capture pipeline. start and stop submit a
 * PostedResultTask on the owner's p2p executor and pass the future and callback to completeOnCore.
 * stop first clears active and cancels. cancel sets stopped and invalidates the capturer's
 * session. After that, submitFrame reports every frame as stale. Frames pass through only while
 * pipeline is still the owner's current capturer.
 */
package app.rtc4

import app.rtc3.SubmitResult
import callbacks.ReleaseHook
import app.util.coroutines.ChannelHelpers
import app.webrtc.capture.EntryCallback
import app.webrtc.capture.ExternalVideoCapturer
import app.webrtc.capture.ExternalVideoSessionSnapshot
import app.webrtc.capture.FrameSource
import app.webrtc.capture.I420InputFrame
import app.webrtc.capture.SourceIdentity
import java.util.concurrent.atomic.AtomicBoolean

class VideoSourceBridge(
    val owner: RtcCallCore,
) : FrameSource {
    /**
     * Once set by cancel, submitFrame and snapshot treat this bridge as stale.
     */
    val stopped = AtomicBoolean(false)
    val active = AtomicBoolean(true)

    @Volatile var pipeline: ExternalVideoCapturer? = null
    @Volatile var sourceFactory: EntryCallback? = null
    @JvmField
    @Volatile var frameListener: (() -> Unit)? = null

    /** Run when the capturer is disposed: refuses later frames and tells the state listener. */
    @JvmField
    val releaseCallback = ReleaseHook {
        // cancel runs before the listener, so the listener already sees frames being refused.
        cancel()
        frameListener?.invoke()
    }

    override fun start(callback: (Boolean) -> Unit) {
        owner.completeOnCore(
            owner.p2pExecutor().submit(PostedResultTask(this, owner, 1)),
            callback,
        )
    }

    override fun stop(callback: (Boolean) -> Unit) {
        active.set(false)
        cancel()
        owner.completeOnCore(
            owner.p2pExecutor().submit(PostedResultTask(this, owner, 0)),
            callback,
        )
    }

    override fun cancel() {
        stopped.set(true)
        // pipeline may be null here, in which case only the flag is set.
        pipeline?.invalidateSession()
    }

    override fun snapshot(): ExternalVideoSessionSnapshot {
        val capturer = pipeline
        // The token is only reported while this bridge still drives the owner's active capturer
        val current = capturer?.currentToken?.takeIf {
            !stopped.get() && owner.capturer === capturer && owner.captureRunning
        }
        // With no capturer, or a stale bridge, the statistics are built with a null token.
        return ChannelHelpers.snapshotStatistics(capturer, current)
    }

    override fun setReadyCallback(factory: EntryCallback) {
        sourceFactory = factory
    }

    override fun submitFrame(token: SourceIdentity, frame: I420InputFrame): SubmitResult {
        // The checks run in order: a stopped bridge gives STALE_GENERATION, a missing pipeline
        // gives DISABLED, and a pipeline the owner has replaced gives STALE_GENERATION again.
        if (stopped.get()) return SubmitResult.STALE_GENERATION
        val capturer = pipeline ?: return SubmitResult.DISABLED
        if (owner.capturer !== capturer) return SubmitResult.STALE_GENERATION
        return capturer.submitFrame(token, frame)
    }

    override fun setOnStateChanged(listener: () -> Unit) {
        frameListener = listener
    }
}
