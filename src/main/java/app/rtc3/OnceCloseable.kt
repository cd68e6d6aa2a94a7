package app.rtc3

import com.pedro.library.base.h_2
import java.util.concurrent.atomic.AtomicBoolean

class OnceCloseable(
    private val value: AutoCloseable,
    private val onClose: h_2,
): AutoCloseable {
    /**
     * The atomic flag makes even concurrent close() calls run onClose at most once.
     */
    private val closed = AtomicBoolean(false)

    // Runs the close action only on the first call.
    override fun close() {
        if (closed.compareAndSet(false, true)) {
            onClose.invoke()
        }
    }
}
