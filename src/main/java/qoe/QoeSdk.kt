package qoe

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * State of the QoE auto init that follows the configured signaling address: the node resolved for
 * it (applied as the runtime's upload URL), the request in progress and the retry job with its
 * backoff. Fields are read and written under [lock].
 */
object QoeSdk {
    @JvmField
    val lock = Any()

    /** Application context used to resolve the signaling node; null until a call has started QoE. */
    @Volatile
    @JvmField
    var context: Context? = null

    /** The signaling address whose node resolution is in progress, or null. */
    @JvmField
    var pendingNode: String? = null

    /** The jittered retry scheduled after a resolution gave no node. */
    @JvmField
    var initJob: Job? = null

    /** Upper bound of the next retry wait; 1000 ms after success, doubled up to 30 s per retry. */
    @JvmField
    var backoffMs: Long = 1000L

    @JvmField
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The signaling address last applied, and the node resolved for it. */
    @JvmField
    var proxyAddress: String? = null

    @JvmField
    var resolvedNode: String? = null

    @JvmField
    val failureCounter = FailureCounter()

    fun cancelInitJob() {
        initJob?.cancel()
        initJob = null
    }

    /**
     * Trims the resolved node and drops trailing slashes; a blank node gives null. A bare host or
     * ip gets an https:// scheme so it can be used as the upload URL.
     */
    fun normalizeIngestUrl(node: String): String? {
        val trimmed = node.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        return if (trimmed.contains("://")) trimmed else "https://$trimmed"
    }

    /** Consecutive failed resolutions; reset when a node is applied. */
    class FailureCounter {
        @Volatile
        @JvmField
        var count: Int = 0
    }
}
