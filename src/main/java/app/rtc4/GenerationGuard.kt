package app.rtc4

import app.media3.ReceiverDispatcher
import app.rtc3.SubmitResult
import app.webrtc.capture.ExternalVideoSessionSnapshot
import app.webrtc.capture.FrameSource
import app.webrtc.capture.I420Frame
import app.webrtc.capture.SourceFactory
import app.webrtc.capture.SourceIdentity
import java.util.concurrent.atomic.AtomicBoolean

// Frames reach the delegate only while this guard holds the owner's switch slot.
internal class GenerationGuard(
    factory: SourceFactory,
    private val owner: RtcCallCore
) : FrameSource {
    private val delegate = factory.create()
    private val lock = Any()
    private val disposed = AtomicBoolean(false)

    @Volatile
    private var callback: (() -> Unit)? = null

    override fun tryStart(callback: (Boolean) -> Unit) {
        // Start is refused while the call is stopped, while a media request is pending, or while
        // screen sharing is the source.
        if (!owner.joined.get() || owner.hasPendingVideo() || owner.videoSourceType == VideoSource.SCREEN) {
            callback(false)
            return
        }
        // Claims the shared switch slot with this guard's own lock object, so only one source can
        // hold it at a time.
        if (!owner.screenCaptureIntent.compareAndSet(null, lock)) {
            callback(false)
            return
        }
        // The delegate's callback reaches ours only if this guard still held the slot, so one
        // release never fires it twice.
        delegate.setCallback { if (owner.screenCaptureIntent.compareAndSet(lock, null)) this.callback?.invoke() }
        // A rejected start releases the slot so that another source can claim it.
        delegate.tryStart { accepted ->
            if (!accepted) owner.screenCaptureIntent.compareAndSet(lock, null)
            callback(accepted)
        }
    }

    override fun stop(callback: (Boolean) -> Unit) {
        // Disposing first makes request() return STALE_GENERATION at once, before the delegate
        // finishes stopping.
        dispose()
        delegate.stop { accepted ->
            if (owner.screenCaptureIntent.compareAndSet(lock, null)) this.callback?.invoke()
            callback(accepted)
        }
    }

    override fun dispose() {
        disposed.set(true)
        delegate.dispose()
    }

    override fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    /**
     * Frames count as stale once disposed or once the slot holds another object, compared by
     * identity.
     */
    override fun request(token: SourceIdentity, frame: I420Frame): SubmitResult =
        if (disposed.get() || owner.screenCaptureIntent.get() !== lock) {
            SubmitResult.STALE_GENERATION
        } else {
            delegate.request(token, frame)
        }

    override fun snapshot(): ExternalVideoSessionSnapshot? =
        delegate.snapshot()

    override fun attach(surface: ReceiverDispatcher) {
        delegate.attach(surface)
    }
}
