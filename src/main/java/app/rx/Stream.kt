package app.rx

import app.ble.util.TaggedFunction
import app.rx.stream.ScheduledStream
import java.util.concurrent.TimeUnit

/** A stream of values with its operators. */
abstract class Stream : StreamSource {
    /** Delivers every event of this stream through [scheduler], [time] later. */
    fun delay(time: Long, unit: TimeUnit, scheduler: Scheduler): Stream = ScheduledStream(this, scheduler, time, unit)

    /** Applies [function] to this whole stream. */
    fun transform(function: TaggedFunction): StreamSource = function.apply(this)
}
