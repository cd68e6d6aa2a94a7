package app.rtc3

import app.util.NullSafeEquals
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
        val instance = QoeSdk.instance ?: return@synchronized
        val runtimeInitialized = synchronized(QoeRuntime2.lock) {
            QoeRuntime2.engine != null && QoeRuntime2.initialized
        }
        if (!runtimeInitialized || NullSafeEquals.currentNode.trim() != targetNode) return@synchronized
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
            QoeSdk.initInternal(targetNode, null)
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
