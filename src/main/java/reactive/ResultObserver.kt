package reactive

import disposal.Cancelable

/** Receives a single result or an error. */
interface ResultObserver {
    fun onSubscribe(cancelable: Cancelable)

    fun onSuccess(value: Any?)

    fun onError(error: Throwable)
}
