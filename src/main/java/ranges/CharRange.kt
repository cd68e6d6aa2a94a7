/*
 * Char range with value equality, where every empty range (start after endInclusive) equals every
 * other empty range. The constant -1 hash keeps that consistent, and EMPTY is one such range.
 */
package ranges

class CharRange(val start: Char, val endInclusive: Char) : CharProgression(start, endInclusive) {

    override fun equals(other: Any?): Boolean {
        return other is CharRange && (
                start > endInclusive && other.start > other.endInclusive ||
                start == other.start && endInclusive == other.endInclusive
                )
    }

    override fun hashCode(): Int {
        // For example, 'a'..'c' hashes to 97 * 31 + 99 = 3106.
        return if (start > endInclusive) -1 else start.code * 31 + endInclusive.code
    }

    override fun toString(): String {
        return "$start..$endInclusive"
    }

    companion object {
        val EMPTY = CharRange('\u0001', '\u0000')
    }
}
