package coroutines

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Stand-in: a job's private state as kotlinx.coroutines' JobSupport holds it; only the handle to
 * its parent, read through the updater by k_2 kind 1.
 */
open class DoubleLongRecord {
    @Volatile
    @JvmField
    var parentHandle: Any? = null

    companion object {
        @JvmField
        val parentHandleUpdater: AtomicReferenceFieldUpdater<DoubleLongRecord, Any> =
            AtomicReferenceFieldUpdater.newUpdater(DoubleLongRecord::class.java, Any::class.java, "parentHandle")
    }
}
