package provision

/** Builds the value it provides on each call. */
interface Provision {
    fun get(): Any?
}
