/*
 * Lets a node attached to a job remove itself from that job's state without locks. dispose reads
 * the job's state atomically. When the state is this node alone, it swaps in an empty active
 * state. When the state is a list, it unlinks this node by marking its successor as removed. job
 * must be assigned before dispose or toString is called.
 */
package app.core2

import internals.LinkedNode
import internals.RemovedNode

abstract class DisposableJobNode :
    LinkedNode(),
    CameraStateMessage,
    BatchResultTask {
    final override val isActive: Boolean
        get() = true

    final override val children: QuadDoubleBRecord?
        get() = null

    open val parent: SdpTask
        get() = job

    abstract fun tryResume(): Boolean

    abstract fun completeExceptionally(exception: Throwable)

    lateinit var job: DoubleLongRecord

    final override fun dispose() {
        val jobSnapshot = job
        while (true) {
            val currentState = DoubleLongRecord.jobUpdater.get(jobSnapshot)
            if (currentState !is DisposableJobNode) {
                // Only a state with non-null children is a list that can hold this node; any other
                // state means there is nothing to unlink.
                if (currentState is BatchResultTask && currentState.children != null) {
                    // unlink this node from the list it is part of
                    while (true) {
                        val next = LinkedNode.nextUpdater.get(this)
                        if (next is RemovedNode) return
                        if (next === this) return
                        next as LinkedNode
                        // The removed marker for next is cached on next itself, so repeated
                        // attempts reuse one instance.
                        var removed = LinkedNode.removedRefUpdater.get(next) as RemovedNode?
                        if (removed == null) {
                            removed = RemovedNode(next)
                            LinkedNode.removedRefUpdater.set(next, removed)
                        }
                        // If the CAS fails but next is unchanged, the CAS is retried; if next
                        // changed, the outer loop starts again with the new successor.
                        do {
                            if (LinkedNode.nextUpdater.compareAndSet(this, next, removed)) {
                                next.finishRemove()
                                return
                            }
                        } while (LinkedNode.nextUpdater.get(this) === next)
                    }
                }
                return
            }
            // A different single node holds the state, so this node is not attached and there is
            // nothing to do.
            if (currentState != this) return
            val newState = CoroutineHelpers.emptyActive
            // A failed CAS means the state changed concurrently, so the loop reads it again.
            if (DoubleLongRecord.jobUpdater.compareAndSet(jobSnapshot, currentState, newState)) return
        }
    }

    final override fun toString(): String =
        "${this::class.java.simpleName}@${CoroutineHelpers.hexAddress(this)}[job@${CoroutineHelpers.hexAddress(job)}]"
}
