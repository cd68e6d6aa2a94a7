/*
 * Wraps an observer from the factory and lets it run only while this guard holds
 * owner.screenCaptureIntent, which it claims by compare-and-set using its private lock object as
 * the value. start claims the slot only if the owner is joined, has no pending video and is not on
 * SCREEN, and then starts the delegate. A start the delegate rejects gives the slot back. stop
 * cancels first, then releases the slot once the delegate replies and fires the registered state
 * callback. After cancel, every later submitFrame returns STALE_GENERATION.
 */
package app.rtc4

import app.observe.ObserverFactory
import app.rtc3.SubmitResult
import app.webrtc.capture.ExternalVideoSessionSnapshot
import app.webrtc.capture.FrameSource
import app.webrtc.capture.EntryCallback
import app.webrtc.capture.I420InputFrame
import app.webrtc.capture.SourceIdentity
import java.util.concurrent.atomic.AtomicBoolean

// Frames reach the delegate only while this guard holds the owner's switch slot.
internal class GenerationGuard(
    factory: ObserverFactory,
    private val owner: RtcCallCore
) : FrameSource {
    private val delegate = factory.createObserver()
    private val lock = Any()
    private val disposed = AtomicBoolean(false)

    @Volatile
    private var callback: (() -> Unit)? = null

    override fun start(callback: (Boolean) -> Unit) {
        if (!owner.joined.get() || owner.hasPendingVideo() || owner.videoSourceType == VideoSource2.SCREEN) {
            callback(false)
            return
        }
        // The slot is claimed only when it is null, so while anything else holds it this start is
        // refused.
        if (!owner.screenCaptureIntent.compareAndSet(null, lock)) {
            callback(false)
            return
        }
        // Only releases and notifies if this guard still owns the slot, so a later owner's claim
        // is left alone.
        delegate.setOnStateChanged { if (owner.screenCaptureIntent.compareAndSet(lock, null)) this.callback?.invoke() }
        delegate.start { accepted ->
            if (!accepted) owner.screenCaptureIntent.compareAndSet(lock, null)
            callback(accepted)
        }
    }

    override fun stop(callback: (Boolean) -> Unit) {
        cancel()
        delegate.stop { accepted ->
            if (owner.screenCaptureIntent.compareAndSet(lock, null)) this.callback?.invoke()
            callback(accepted)
        }
    }

    override fun cancel() {
        disposed.set(true)
        delegate.cancel()
    }

    override fun setOnStateChanged(callback: () -> Unit) {
        this.callback = callback
    }

    override fun submitFrame(token: SourceIdentity, frame: I420InputFrame): SubmitResult =
        if (disposed.get() || owner.screenCaptureIntent.get() !== lock) {
            SubmitResult.STALE_GENERATION
        } else {
            delegate.submitFrame(token, frame)
        }

    override fun snapshot(): ExternalVideoSessionSnapshot =
        delegate.snapshot()

    override fun setReadyCallback(callback: EntryCallback) {
        delegate.setReadyCallback(callback)
    }
}
