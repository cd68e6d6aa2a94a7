/*
 * Returns one use of an AudioManagementState. The compareAndSet lets close decrement activeCount
 * at most once per lease, even across threads, and the decrement is synchronized on the shared
 * state object.
 */
package app.audio2

import app.rtc3.AudioManagementMode
import java.util.concurrent.atomic.AtomicBoolean

class ModeLease(
    val sink: AudioManagementState,
    @Suppress("UNUSED_PARAMETER") mode: AudioManagementMode,
) : AutoCloseable {
    val released = AtomicBoolean()
    override fun close() {
        if (!released.compareAndSet(false, true)) return
        synchronized(sink) { sink.activeCount-- }
    }
}
