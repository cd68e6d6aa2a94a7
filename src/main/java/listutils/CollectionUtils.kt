package listutils

/** List helpers. */
object CollectionUtils {
    /** A new list of [list]'s elements followed by [element]. */
    @JvmStatic
    fun combine(element: Any?, list: List<*>): List<Any?> = list + element
}
