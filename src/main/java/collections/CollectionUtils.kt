package collections

/** Kotlin collection helpers in the form the callers use. */
object CollectionUtils {
    /** A read-only list holding just [element] (may be null). */
    @JvmStatic
    fun <T> listOfSingle(element: T): List<T> = listOf(element)

    /** The elements of [items] from index [from] on, as a new list. */
    @JvmStatic
    fun <T> select(items: List<T>, from: Int): List<T> = items.drop(from)

    /** A read-only snapshot of [items]. */
    @JvmStatic
    fun <T> inspect(items: List<T>): List<T> = items.toList()
}
