package app.core2

import internals.LinkedNode

/**
 * The head of a job's list of nodes; as a job state it is active and is its own list.
 */
class QuadDoubleBRecord : LinkedNode(), BatchResultTask {
    override val isActive: Boolean
        get() = true

    override val children: QuadDoubleBRecord
        get() = this

    override fun toString(): String = "List{Active}"
}
