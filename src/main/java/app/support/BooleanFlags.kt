package app.support

import android.util.SparseBooleanArray

/** A set of int flags, built by [DataHolder] kind 0; it wraps the builder's own array. */
class BooleanFlags(private val flags: SparseBooleanArray) {
    fun contains(flag: Int): Boolean = flags.get(flag)

    fun size(): Int = flags.size()
}
