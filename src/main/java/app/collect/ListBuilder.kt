package app.collect

/** Builds a list, in the order values are added; build returns an unmodifiable copy. */
class ListBuilder(expectedSize: Int) : ValueBuilder {
    private val values = ArrayList<Any?>(expectedSize)

    override fun add(value: Any?): ListBuilder {
        values.add(value)
        return this
    }

    fun addAll(elements: Iterable<*>): ListBuilder {
        for (element in elements) {
            values.add(element)
        }
        return this
    }

    fun build(): List<Any?> = java.util.Collections.unmodifiableList(ArrayList(values))
}
