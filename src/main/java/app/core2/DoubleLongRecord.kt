package app.core2

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * A job as its nodes see it: one state word, swapped with compare-and-set. It starts as the empty
 * active state.
 */
open class DoubleLongRecord : SdpTask {
    @Volatile
    @JvmField
    var state: Any? = CoroutineHelpers.emptyActive

    companion object {
        @JvmField
        val jobUpdater: AtomicReferenceFieldUpdater<DoubleLongRecord, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(DoubleLongRecord::class.java, Any::class.java, "state")
    }
}
