/*
 * Filters a source: kind 2 subscribes to source and passes a value on only when mapper.test
 * accepts it. onSubscribe, onError and onComplete are forwarded as they are.
 */
package app.rx.stream

import app.ble.mapping.TaggedMapper
import app.rx.Source
import app.rx.Stream
import disposal.Cancelable

/** Kind 2 passes on only the values [mapper] accepts. */
class MappedStream(@JvmField val source: Source, @JvmField val mapper: TaggedMapper, @JvmField val kind: Int) : Stream() {
    override fun subscribe(observer: Source.Observer) {
        // Any kind other than 2 throws when subscribe is called, not when the stream is built.
        when (kind) {
            2 -> source.subscribe(object : Source.Observer {
                override fun onSubscribe(cancelable: Cancelable) = observer.onSubscribe(cancelable)

                override fun onNext(value: Any?) {
                    if (mapper.test(value)) {
                        observer.onNext(value)
                    }
                }

                override fun onError(error: Throwable) = observer.onError(error)

                override fun onComplete() = observer.onComplete()
            })
            else -> throw IllegalStateException("MappedStream kind $kind")
        }
    }
}
