package app.core

import app.rtc3.TimestampedValue

/** Samples a value together with the time it was read and hands each sample to [consumer]. */
class DownsampleTask(
    val timeSource: () -> Number,
    val valueSource: () -> Any?,
    private val consumer: (TimestampedValue) -> Unit,
) {
    fun emit(sample: TimestampedValue) = consumer(sample)
}
