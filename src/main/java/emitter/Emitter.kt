package emitter

import disposal.Cancelable

/** Delivers a task's results to its subscriber; the set cancelable is cancelled when the subscriber leaves. */
interface Emitter {
    fun onNext(value: Any?)

    fun onError(error: Throwable)

    fun onComplete()

    fun setCancelable(cancelable: Cancelable?)
}
