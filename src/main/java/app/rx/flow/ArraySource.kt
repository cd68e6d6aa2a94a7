package app.rx.flow

import app.rx.Source
import disposal.Cancelable

/** Emits the elements of [items] in order, then completes. [kind] is fixed by the caller. */
class ArraySource(@JvmField val items: Array<out Any?>, @JvmField val kind: Int) : Source {
    override fun subscribe(observer: Source.Observer) {
        var canceled = false
        observer.onSubscribe(object : Cancelable {
            override fun cancel() {
                canceled = true
            }

            override fun isCanceled(): Boolean = canceled
        })
        for (item in items) {
            if (canceled) {
                return
            }
            observer.onNext(item)
        }
        if (!canceled) {
            observer.onComplete()
        }
    }
}
