/*
 * Orders Comparable values naturally when order is 0 and reversed for any other value; reversed()
 * returns the shared opposite instance.
 */
package sorting

import java.util.Comparator

class OrderComparator(@JvmField val order: Int) :
    Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return when (order) {
            // Both branches call the same compareTo with swapped operands.
            0 -> a.compareTo(b)
            else -> b.compareTo(a)
        }
    }


    override fun reversed(): Comparator<Comparable<Any>> {

        return when (order) {
            0 -> REVERSE_ORDER
            else -> NATURAL_ORDER
        }
    }


    companion object {
        @JvmField
        val NATURAL_ORDER = OrderComparator(0)

        @JvmField
        val REVERSE_ORDER = OrderComparator(1)
    }
}
