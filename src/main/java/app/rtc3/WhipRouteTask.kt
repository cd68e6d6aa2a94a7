package app.rtc3

import app.channel.initFromSignaling
import proxy.ProxyConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import qoe.QoeRuntime2
import qoe.QoeSdk

/**
 * Lock order is QoeSdk.lock, then QoeRuntime2.lock. Init starts only if the runtime is
 * initialized, the current node matches, nothing is pending and no node is resolved.
 */
internal suspend fun updateQoeNode(delayMs: Long, targetNode: String) {
    delay(delayMs)
    var shouldInit = false
    synchronized(QoeSdk.lock) {
        QoeSdk.initJob = null
        val instance = QoeSdk.context ?: return@synchronized
        val runtimeInitialized = synchronized(QoeRuntime2.lock) {
            QoeRuntime2.engine != null && QoeRuntime2.initialized
        }
        if (!runtimeInitialized || ProxyConfig.address.trim() != targetNode) return@synchronized
        if (QoeSdk.pendingNode != null) return@synchronized
        val resolvedNode = QoeSdk.resolvedNode
        if (resolvedNode == null || resolvedNode.isBlank()) {
            // Setting pendingNode under the lock keeps concurrent callers from launching a second
            // init.
            QoeSdk.pendingNode = targetNode
            shouldInit = true
        }
    }
    if (shouldInit) {
        // initInternal is launched outside the lock.
        QoeSdk.scope.launch {
            initFromSignaling(targetNode)
        }
    }
}

/**
 * 等待 delayMs 毫秒后执行 block。
 */
suspend fun runActionAfterDelay(delayMs: Long, block: () -> Unit) {
    delay(delayMs)
    block()
}

internal suspend fun WhipClient.rebuildOnRouteChange(refreshGeneration: Long) {
    if (!publishing || stopped) return
    var exception: Exception? = null
    try {
        WhipHelper.logDebug("WhipClient", "WHIP route changed; rebuilding PeerConnection with existing capture pipeline")
        rebuildSession(refreshGeneration)
    } catch (e: Exception) {
        exception = e
    }
    // On failure, retry later only if still publishing and not stopped.
    if (exception != null) {
        WhipHelper.logWarn("WhipClient", "WHIP route update rebuild failed: ${exception.message}")
        if (!stopped && publishing) {
            recordStartTime()
            scheduleRetryJob(refreshGeneration)
        }
    }
}

/**
 * The route tasks of this file as a coroutine block. Kind 1: rebuild the WhipClient [owner] on its
 * new route, [delayMs] being the publish attempt. Kind 2: after [delayMs], retry the QoE node
 * resolution for the signaling address [target] (updateQoeNode).
 */
class WhipRouteTask(
    val kind: Int,
    val delayMs: Long,
    val owner: Any?,
    val target: String?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /** Kind 1: [client]'s route changed; rebuild its PeerConnection for publish attempt [attempt]. */
    constructor(client: WhipClient, attempt: Long, @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<*>?) :
        this(1, attempt, client, null)

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        when (kind) {
            1 -> (owner as WhipClient).rebuildOnRouteChange(delayMs)
            2 -> updateQoeNode(delayMs, target!!)
            else -> throw IllegalStateException("WhipRouteTask: unknown kind $kind")
        }
    }
}
