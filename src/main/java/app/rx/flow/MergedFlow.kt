/*
 * Merges the sources that an outer source emits into one flow for a subscriber adapter. The outer
 * and inner sources share one active count, one done flag and one list of their cancelables, which
 * the subscriber's cancelable cancels. The first error or the last completion sets done, so the
 * subscriber gets one terminal event and no values after it.
 */
package app.rx.flow

import app.rx.Flow
import app.rx.Source
import disposal.Cancelable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Subscribes to every source [sources] emits and passes all their values on as they come. It
 * completes when every source has completed, and fails on the first error.
 */
class MergedFlow(@JvmField val sources: Source, @JvmField val bufferSize: Int) : Flow() {
    override fun subscribeActual(subscriber: SubscriberAdapter) {
        // Starts at 1 for the outer source, and each inner source adds 1. For example, two inner
        // sources make it 3, and only the third completion brings it to 0.
        val active = AtomicInteger(1)
        val done = AtomicBoolean(false)
        val upstreams = ArrayList<Cancelable>()
        subscriber.onSubscribe(object : Cancelable {
            override fun cancel() {
                done.set(true)
                // Copies the list under the lock, so the cancels run outside it.
                synchronized(upstreams) { upstreams.toList() }.forEach { it.cancel() }
            }

            override fun isCanceled(): Boolean = done.get()
        })
        fun fail(error: Throwable) {
            if (done.compareAndSet(false, true)) {
                subscriber.onError(error)
            }
        }
        fun completeOne() {
            if (active.decrementAndGet() == 0 && done.compareAndSet(false, true)) {
                subscriber.onComplete()
            }
        }
        sources.subscribe(object : Source.Observer {
            override fun onSubscribe(cancelable: Cancelable) {
                synchronized(upstreams) { upstreams.add(cancelable) }
            }

            override fun onNext(value: Any?) {
                // Counted before subscribing, so an inner source that completes during subscribe
                // takes back only its own count. Each value the outer source emits must be a
                // Source.
                active.incrementAndGet()
                (value as Source).subscribe(object : Source.Observer {
                    override fun onSubscribe(cancelable: Cancelable) {
                        synchronized(upstreams) { upstreams.add(cancelable) }
                    }

                    override fun onNext(value: Any?) {
                        if (!done.get()) {
                            subscriber.onNext(value)
                        }
                    }

                    override fun onError(error: Throwable) = fail(error)

                    override fun onComplete() = completeOne()
                })
            }

            override fun onError(error: Throwable) = fail(error)

            override fun onComplete() = completeOne()
        })
    }
}
