/*
 * Ends an update worker. It passes the cause to the completer and closes the worker's message
 * queue with that cause. It then drains every request still in the queue and fails each request's
 * deferred result.
 */
package app.media

import app.work.AsyncWorker
import kotlinx.coroutines.CancellationException

class CancellationHandler(
    val completer: (Throwable?) -> Unit,
    val state: AsyncWorker,
) : (Throwable?) -> Unit {
            override fun invoke(cause: Throwable?) {
                completer(cause)
                val queue = state.messageQueue
                queue.close(cause)
                // Fail every update that is still waiting in the queue.
                while (true) {
                    val request = queue.tryReceive().getOrNull() ?: break
                    // A null cause means normal completion, so waiting callers still fail with a
                    // CancellationException instead of waiting forever.
                    request.scope.completeExceptionally(
                        cause ?: CancellationException(
                            "DataStore scope was cancelled before updateData could complete",
                        ),
                    )
                }
            }
        }
