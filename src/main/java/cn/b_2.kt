package cn

/** Hex decoding, as okio's internal decodeHexDigit. */
object b_2 {
    /** The value 0..15 of one hex digit, either case; anything else throws IllegalArgumentException. */
    @JvmStatic
    fun a(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $c")
    }
}
