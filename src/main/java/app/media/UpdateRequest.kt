/*
 * One queued update: the transform to run, the deferred that gets its outcome, a QoeSettings value
 * and the caller's context.
 */
package app.media

import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.CoroutineContext

class UpdateRequest(
    val coroutine: suspend (Any?) -> Any?,
    val scope: CompletableDeferred<Any?>,
    val result: QoeSettings?,
    val callerContext: CoroutineContext,
)
