package app.rx.emitter

import app.rx.Source
import disposal.Cancelable
import java.util.concurrent.Callable

/** Calls [action] for each subscriber and emits its result, then completes; a thrown error goes to onError. [kind] is fixed by the caller. */
class DeferredSource(@JvmField val action: Callable<*>, @JvmField val kind: Int) : Source {
    override fun subscribe(observer: Source.Observer) {
        var canceled = false
        observer.onSubscribe(object : Cancelable {
            override fun cancel() {
                canceled = true
            }

            override fun isCanceled(): Boolean = canceled
        })
        val value = try {
            action.call()
        } catch (error: Throwable) {
            if (!canceled) {
                observer.onError(error)
            }
            return
        }
        if (!canceled) {
            observer.onNext(value)
            observer.onComplete()
        }
    }
}
