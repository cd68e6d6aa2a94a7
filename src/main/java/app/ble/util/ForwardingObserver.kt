/*
 * Forwards a Source's events to an Emitter until it is cancelled. A single canceled flag gates
 * every event method and lets onSubscribe and cancel reach the upstream in either order.
 */
package app.ble.util

import app.rx.Source
import disposal.Cancelable
import emitter.Emitter
import java.util.concurrent.atomic.AtomicBoolean

/** Kind 0 passes every event on to [emitter]; cancelling it cancels the upstream. */
class ForwardingObserver(@JvmField val emitter: Emitter, @JvmField val kind: Int) : Source.Observer, Cancelable {
    private val canceled = AtomicBoolean(false)
    private var upstream: Cancelable? = null

    override fun onSubscribe(cancelable: Cancelable) {
        upstream = cancelable
        // If cancel ran before onSubscribe, there was no upstream to cancel then, so it is
        // cancelled here.
        if (canceled.get()) {
            cancelable.cancel()
        }
    }

    override fun onNext(value: Any?) {
        if (!canceled.get()) {
            emitter.onNext(value)
        }
    }

    override fun onError(error: Throwable) {
        if (!canceled.get()) {
            emitter.onError(error)
        }
    }

    override fun onComplete() {
        if (!canceled.get()) {
            emitter.onComplete()
        }
    }

    override fun cancel() {
        // compareAndSet lets only the first cancel reach the upstream.
        if (canceled.compareAndSet(false, true)) {
            upstream?.cancel()
        }
    }

    override fun isCanceled(): Boolean = canceled.get()
}
