/*
 * Owns an ExecutorSession and a main-looper handler. The closed flag makes close one-shot: it
 * drops every pending handler callback and closes the executor. Of the constructor arguments, only
 * context is touched, and none of them is kept.
 */
package app.audio2

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

class MusicTaskSession(
    context: Context,
    owner: MediaSessionCore,
    notificationExecutor: () -> Unit,
) : AutoCloseable {

    val closed = AtomicBoolean()
    val posted = AtomicBoolean()
    val handler = Handler(Looper.getMainLooper())
    val executor: ExecutorSession

    init {
        context.applicationContext
        executor = ExecutorSession({ _, _ -> null }, NoOpCloseable(), {})
    }

    @Synchronized
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // A null token removes every callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        executor.close()
    }
}
