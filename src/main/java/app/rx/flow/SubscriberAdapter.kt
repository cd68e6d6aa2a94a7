/*
 * Lets a Flow be subscribed with a Source.Observer, passing each of the four events straight to
 * observer, unchanged and on the same thread.
 */
package app.rx.flow

import app.rx.Source
import disposal.Cancelable

/** Passes a flow's events on to an observer. */
class SubscriberAdapter(@JvmField val observer: Source.Observer) : Source.Observer {
    override fun onSubscribe(cancelable: Cancelable) = observer.onSubscribe(cancelable)

    override fun onNext(value: Any?) = observer.onNext(value)

    override fun onError(error: Throwable) = observer.onError(error)

    override fun onComplete() = observer.onComplete()
}
