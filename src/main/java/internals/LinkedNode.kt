package internals

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * A node of a lock-free doubly linked list. A node is removed by swapping its next pointer for a
 * RemovedNode; the successor then calls finishRemove to unlink it.
 */
open class LinkedNode {
    @Volatile
    @JvmField
    var _next: Any? = this

    @Volatile
    @JvmField
    var _prev: LinkedNode = this

    /** The RemovedNode pointing at this node, made once and reused. */
    @Volatile
    @JvmField
    var _removedRef: RemovedNode? = null

    /**
     * Unlinks the removed nodes just before this one: the nearest live predecessor is pointed at
     * this node, and this node's prev at it.
     */
    fun finishRemove() {
        while (true) {
            val before = _prev
            if (nextUpdater.get(before) !is RemovedNode) return
            var live = before._prev
            while (nextUpdater.get(live) is RemovedNode) live = live._prev
            val liveNext = nextUpdater.get(live)
            if (liveNext !== this) {
                // Only a removed node may be skipped; a node added meanwhile stays linked.
                if (liveNext !is LinkedNode || nextUpdater.get(liveNext) !is RemovedNode) return
                if (!nextUpdater.compareAndSet(live, liveNext, this)) continue
            }
            prevUpdater.compareAndSet(this, before, live)
        }
    }

    companion object {
        @JvmField
        val nextUpdater: AtomicReferenceFieldUpdater<LinkedNode, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(LinkedNode::class.java, Any::class.java, "_next")

        @JvmField
        val prevUpdater: AtomicReferenceFieldUpdater<LinkedNode, LinkedNode> =
            AtomicReferenceFieldUpdater.newUpdater(LinkedNode::class.java, LinkedNode::class.java, "_prev")

        @JvmField
        val removedRefUpdater: AtomicReferenceFieldUpdater<LinkedNode, RemovedNode?> =
            AtomicReferenceFieldUpdater.newUpdater(LinkedNode::class.java, RemovedNode::class.java, "_removedRef")
    }
}
