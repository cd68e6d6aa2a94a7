package render

import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

// Forwards frames to a swappable destination sink. setSink waits until the
// previous sink has no frame delivery in progress before returning.
class SwitchableSink : VideoSink {
    @Volatile private var sink: VideoSink? = null
    private val lock = Object()
    /**
     * Counts in-flight deliveries per sink. It is keyed by identity so that sinks overriding
     * equals never share a count.
     */
    private val refCounts = IdentityHashMap<VideoSink, Int>()

    // One-shot callback, run after a frame has been forwarded to the sink.
    val pendingCallback = AtomicReference<(() -> Unit)?>(null)

    // Per-frame observer, invoked before the frame filter.
    val frameObserver = AtomicReference<((VideoFrame) -> Unit)?>(null)

    // Frame-acceptance filter: returning false drops the frame. Null = accept every frame.
    val frameFilter =
        AtomicReference<((VideoFrame) -> Boolean)?>(null)

    val listeners = CopyOnWriteArrayList<SinkListener>()

    /** [listeners] and [setSink] as the WHEP client names them. */
    val sinks: CopyOnWriteArrayList<SinkListener> get() = listeners

    fun setTarget(sink: VideoSink?) = setSink(sink)

    fun setSink(sink: VideoSink?) {
        synchronized(lock) {
            val old = this.sink
            this.sink = sink
            // There is nothing to wait for without a previous sink. Waiting on a re-set sink could
            // block forever while frames keep reaching it.
            if (old == null || old === sink) return
            // Rechecks after every wakeup, because notifyAll fires whenever any sink's count
            // reaches zero.
            while ((refCounts[old] ?: 0) > 0) {
                try {
                    lock.wait()
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag and returns at once; a delivery to the old sink
                    // may still be running.
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }
    }

    override fun onFrame(frame: VideoFrame) {
        // The observer sees every frame, including frames the filter drops or that arrive with no
        // sink set.
        frameObserver.get()?.invoke(frame)
        if (frameFilter.get()?.invoke(frame) == false) return
        val target =
            synchronized(lock) {
                // With no sink the frame is dropped before any count is taken.
                val current = sink ?: return
                refCounts[current] = (refCounts[current] ?: 0) + 1
                current
            }
        try {
            // Delivery runs outside the lock so a slow sink blocks neither setSink nor frames on
            // other threads.
            target.onFrame(frame)
        } finally {
            synchronized(lock) {
                val remaining = (refCounts[target] ?: 1) - 1
                if (remaining <= 0) {
                    refCounts.remove(target)
                    lock.notifyAll()
                } else {
                    refCounts[target] = remaining
                }
            }
        }
        // Clear the callback only if it was not replaced meanwhile, then run it.
        val callback = pendingCallback.get()
        if (callback != null) {
            do {
                // The compare-and-set lets only one finishing frame run a given callback. If the
                // callback was replaced meanwhile, the loop exits and the new one waits for a
                // later frame.
                if (pendingCallback.compareAndSet(callback, null)) {
                    callback.invoke()
                    break
                }
            } while (pendingCallback.get() === callback)
        }
        // Registered listeners are iterated but not called per frame.
        for (listener in listeners) {
        }
    }
}
