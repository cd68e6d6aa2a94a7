package app.extractor

import java.io.IOException

/** Input that bytes are read from in order. */
interface ByteSource {
    /** Reads [length] bytes into [target] at [offset]; false when the input ended first and [allowEndOfInput] is set. */
    @Throws(IOException::class)
    fun readFully(target: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean
}
