// Stand-in for kotlinx.serialization's internal JSON string writer (its char buffer), under the names
// the project's merged DataHolder uses; the library keeps it internal.
package app.buffer

/** A growing char buffer: [value] is the CharArray, [offset] the length written. */
class CharArrayBuilder {
    var value: Any = CharArray(128)
    var offset = 0

    /** Grows the buffer so that [extra] chars fit from [position] on. */
    fun ensureCapacity(position: Int, extra: Int) {
        val chars = value as CharArray
        val needed = position + extra
        if (chars.size < needed) value = chars.copyOf(maxOf(needed, chars.size * 2))
    }

    fun appendText(text: String) {
        ensureCapacity(offset, text.length)
        text.toCharArray(value as CharArray, offset, 0, text.length)
        offset += text.length
    }

    override fun toString(): String = String(value as CharArray, 0, offset)
}
