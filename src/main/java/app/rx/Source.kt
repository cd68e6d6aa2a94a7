package app.rx

import disposal.Cancelable

/** A source of values: each subscriber gets onSubscribe, then values, then onComplete or onError. */
interface Source {
    fun subscribe(observer: Observer)

    /** Receives what a source delivers. */
    interface Observer {
        fun onSubscribe(cancelable: Cancelable)

        fun onNext(value: Any?)

        fun onError(error: Throwable)

        fun onComplete()
    }
}
