// Stand-in for kotlinx.serialization's internal JSON escape tables, under the names the project's
// merged DataHolder uses; the library keeps them internal.
package app.json

/**
 * For each char below '\\' + 1: marker 0 means written as is, 1 means written as the sequence in
 * [escapes] (\u00XX), any other value is the char written after a backslash.
 */
object EscapeTables {
    @JvmField
    val escapes = arrayOfNulls<String>('\\'.code + 1)

    @JvmField
    val markers = ByteArray('\\'.code + 1)

    init {
        for (c in 0 until 0x20) {
            escapes[c] = "\\u" + c.toString(16).padStart(4, '0')
            markers[c] = 1
        }
        for ((c, letter) in listOf('"' to '"', '\\' to '\\', '\t' to 't', '\b' to 'b', '\n' to 'n', '\r' to 'r', '\u000c' to 'f')) {
            escapes[c.code] = "\\" + letter
            markers[c.code] = letter.code.toByte()
        }
    }
}
