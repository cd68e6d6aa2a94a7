package app.filter

/** Tells whether an item passes. */
interface ItemPredicate<T> {
    fun test(item: T): Boolean
}
