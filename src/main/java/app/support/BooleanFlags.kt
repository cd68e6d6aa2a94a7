package app.support

import android.util.SparseBooleanArray

/** A set of int flags, built by [DataHolder] kind 0; it wraps the builder's own array. */
class BooleanFlags(val flags: SparseBooleanArray)
