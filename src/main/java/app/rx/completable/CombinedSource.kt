package app.rx.completable

import app.rx.Source
import disposal.Cancelable

/**
 * Kind 2 subscribes to [main] only once [trigger] emits its first value (the trigger is then
 * cancelled); an error or completion of the trigger before that is passed on instead.
 */
class CombinedSource(@JvmField val kind: Int, @JvmField val main: Source, @JvmField val trigger: Source) : Source {
    override fun subscribe(observer: Source.Observer) {
        when (kind) {
            2 -> trigger.subscribe(object : Source.Observer {
                private var upstream: Cancelable? = null
                private var fired = false

                override fun onSubscribe(cancelable: Cancelable) {
                    upstream = cancelable
                    observer.onSubscribe(cancelable)
                }

                override fun onNext(value: Any?) {
                    if (fired) {
                        return
                    }
                    fired = true
                    upstream?.cancel()
                    main.subscribe(observer)
                }

                override fun onError(error: Throwable) {
                    if (!fired) {
                        observer.onError(error)
                    }
                }

                override fun onComplete() {
                    if (!fired) {
                        fired = true
                        main.subscribe(observer)
                    }
                }
            })
            else -> throw IllegalStateException("CombinedSource kind $kind")
        }
    }
}
