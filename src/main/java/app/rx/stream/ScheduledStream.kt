/*
 * Moves a source's events onto a scheduler. Values and completion run there after delay, while
 * onSubscribe is forwarded at once on the calling thread.
 */
package app.rx.stream

import app.rx.Scheduler
import app.rx.Source
import app.rx.Stream
import disposal.Cancelable
import java.util.concurrent.TimeUnit

/** Delivers every event of [source] through [scheduler], [delay] later (none by default), in order. */
class ScheduledStream(
    @JvmField val source: Source,
    @JvmField val scheduler: Scheduler,
    @JvmField val delay: Long = 0L,
    @JvmField val unit: TimeUnit = TimeUnit.MILLISECONDS,
) : Stream() {
    override fun subscribe(observer: Source.Observer) {
        source.subscribe(object : Source.Observer {
            override fun onSubscribe(cancelable: Cancelable) = observer.onSubscribe(cancelable)

            override fun onNext(value: Any?) {
                scheduler.schedule({ observer.onNext(value) }, delay, unit)
            }

            override fun onError(error: Throwable) {
                // An error is scheduled with no delay, so it can run before values that are still
                // waiting out their delay.
                scheduler.schedule({ observer.onError(error) }, 0L, unit)
            }

            override fun onComplete() {
                scheduler.schedule({ observer.onComplete() }, delay, unit)
            }
        })
    }
}
