/*
 * Binary searches over a sorted leading slice of Int and Long arrays, plus shared empty-array
 * constants and a helper that throws IllegalArgumentException.
 */
package app.arrays

@JvmField
val EMPTY_LONGS = LongArray(0)

@JvmField
val EMPTY_INTS = IntArray(0)

fun binarySearchInts(
    length: Int,
    array: IntArray,
    target: Int
): Int {
    // Searches only indices below length, which must be sorted ascending; a hit returns its index,
    // a miss returns low.inv(), e.g. 4 in [1, 3, 5] returns -3.
    var low = 0
    var high = length - 1

    while (low <= high) {
        val mid = (low + high).ushr(1)
        val midVal = array[mid]

        when {
            midVal < target -> low = mid + 1
            midVal > target -> high = mid - 1
            else -> return mid
        }
    }

    return low.inv()
}

fun binarySearchLongs(
    array: LongArray,
    length: Int,
    target: Long
): Int {
    // Same search as binarySearchInts, over longs.
    var low = 0
    var high = length - 1

    while (low <= high) {
        val mid = (low + high).ushr(1)
        val midVal = array[mid]

        when {
            midVal < target -> low = mid + 1
            midVal > target -> high = mid - 1
            else -> return mid
        }
    }

    return low.inv()
}

@JvmField
val EMPTY_OBJECTS = arrayOfNulls<Any>(0)

fun fail(
    message: String
): Nothing {
    throw IllegalArgumentException(message)
}
