package app.rtc3

import java.util.concurrent.atomic.AtomicLong

/** Counts the verbose SDP logs dropped because the log level is above verbose. */
internal object VerboseLog {
    val suppressed = AtomicLong()

    fun onSuppressed() {
        suppressed.incrementAndGet()
    }
}
