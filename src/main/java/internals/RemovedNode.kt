package internals

/**
 * Put in place of a removed node's next pointer; ref is the node that followed it.
 */
class RemovedNode(@JvmField val ref: LinkedNode) {
    override fun toString(): String = "Removed[$ref]"
}
