package app.ble.mapping

import app.ble.ConnectionState

/** Value test picked by [kind]; kind 16 accepts only ConnectionState.CONNECTED. */
class TaggedMapper(@JvmField val kind: Int) {
    fun test(value: Any?): Boolean = when (kind) {
        16 -> value == ConnectionState.CONNECTED
        else -> throw IllegalStateException("TaggedMapper kind $kind")
    }
}
