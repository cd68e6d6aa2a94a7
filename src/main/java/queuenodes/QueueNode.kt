package queuenodes

import java.util.concurrent.atomic.AtomicReference

/** Node of a linked single-consumer queue: the link to the next node is the reference value. */
class QueueNode : AtomicReference<QueueNode?>() {
    @JvmField
    var value: Any? = null
}
