/*
 * Holds the parts of an asynchronous query controller: a dispatcher bound to the main looper, plus
 * a callback holder, executor and cancellation signal that start out null.
 */
package app.core

import android.content.Context
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import app.controller.BaseController
import app.dispatch.ContextDispatcher
import app.exec.ExecutorHolder
import java.util.concurrent.Executor

class AsyncQueryHelper(val context: Context) : BaseController() {
    val handler = ContextDispatcher(this, Handler(Looper.getMainLooper()), 1)
    var callback: ExecutorHolder? = null
    var executor: Executor? = null
    var cancellationSignal: CancellationSignal? = null
}
