package app.audio2

import app.core.AudioMode
import java.util.concurrent.atomic.AtomicBoolean

class ModeLease(
    val sink: ModeRegistry,
    @Suppress("UNUSED_PARAMETER") mode: AudioMode,
) : AutoCloseable {
    val released = AtomicBoolean()
    override fun close() {
        // Only the first `close` decrements the count, under the registry's lock.
        if (!released.compareAndSet(false, true)) return
        synchronized(sink) { sink.count-- }
    }
}
