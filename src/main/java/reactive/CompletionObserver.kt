package reactive

import disposal.Cancelable

/** Receives completion or an error. */
interface CompletionObserver {
    fun onSubscribe(cancelable: Cancelable)

    fun onComplete()

    fun onError(error: Throwable)
}
