package text

/** Hex digits, lowercase. */
object CharTable {
    @JvmField
    val CHARS: CharArray = "0123456789abcdef".toCharArray()
}
