package app.inject

/** Builds the value it provides on each call. */
interface Provider2 {
    fun get(): Any?
}
