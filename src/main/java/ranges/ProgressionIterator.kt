/*
 * Steps from first toward last by step, yielding Chars in mode 0 and Ints in mode 1. Iteration
 * ends when the current value equals last.
 */
package ranges

internal class ProgressionIterator private constructor(
    private val mode: Int,
    first: Int,
    private val last: Int,
    first2: Int,
) : Iterator<Any> {

    private val step: Int = first2
    /**
     * The iterator starts empty when the step points away from last, e.g. first 5, last 3, step 1.
     */
    private var hasMore: Boolean = if (first2 > 0) first <= last else first >= last
    private var nextValue: Int = if (!hasMore) last else first

    constructor(first: Char, last: Char, step: Int) : this(0, first.code, last.code, step)

    constructor(first: Int, last: Int, step: Int) : this(1, first, last, step)

    override fun hasNext(): Boolean = hasMore

    override fun next(): Any {
        return if (mode == 0) nextInt().toChar() else nextInt()
    }

    fun nextInt(): Int {
        val value = nextValue
        // The iterator stops only on an exact match with last. For example, first 1, last 5, step
        // 2 yields 1, 3, 5, and a further call then throws.
        if (value == last) {
            if (!hasMore)
                throw NoSuchElementException()
            hasMore = false
        } else {
            nextValue += step
        }
        return value
    }
}
