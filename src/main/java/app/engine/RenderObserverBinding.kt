package app.engine

import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Render observers attached to the local video path. release detaches them once, on the given
 * handler's thread (the surface helper's GL thread) or inline when there is no handler or the
 * post is refused.
 */
class RenderObserverBinding(private val detach: () -> Unit) {
    private val released = AtomicBoolean(false)

    fun release(handler: Handler?) {
        if (!released.compareAndSet(false, true)) return
        if (handler == null || !handler.post { detach() }) detach()
    }
}
