package render

import kotlinx.coroutines.CoroutineScope

/**
 * Stand-in: the state of ktor-network's socket Timeout (internal in the library): its name, the
 * idle time after which onTimeout runs on scope, and the clock it measures with.
 */
class Timeout(
    val name: String,
    val timeoutMs: Long,
    val clock: () -> Long,
    val scope: CoroutineScope,
    val onTimeout: suspend () -> Unit,
)
