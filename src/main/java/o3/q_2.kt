package o3

/**
 * Source that PluginDispatcher.apply reads: b() is called first, then the list I.b is mapped.
 */
abstract class q_2 {
    abstract val I: Holder

    abstract fun b()

    /** Holds the list b that apply maps. */
    interface Holder {
        val b: List<Any?>
    }
}
