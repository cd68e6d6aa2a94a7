package app.dispatch

import android.os.Handler
import java.util.concurrent.Executor

/**
 * An executor over [handler] for [owner]; kind 1 posts each task to the handler (the main looper
 * for app.core.AsyncQueryHelper).
 */
class ContextDispatcher(val owner: Any, val handler: Handler, val kind: Int) : Executor {
    override fun execute(command: Runnable) {
        when (kind) {
            1 -> handler.post(command)
            else -> throw IllegalStateException("ContextDispatcher kind $kind")
        }
    }
}
