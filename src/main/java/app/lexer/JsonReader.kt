/*
 * Reads JSON tokens from one char sequence through a single cursor, currentPosition. Every read
 * first calls skipWhitespace, which moves the cursor past whitespace, then reads from that
 * position. Peeks stop the cursor just before the token; consumes move it past the token or
 * string. Every error goes through fail, which throws a SerializationException that carries an
 * offset. tokenClass gives each read the class of a char, and appendEscape resolves backslash
 * escapes inside strings.
 */
package app.lexer

import app.jsonparse.describeToken
import kotlinx.serialization.SerializationException

/**
 * Token reader over a JSON text for the tree reader of [app.core3.TypedHolder] (kind 12).
 * Token classes: 0 other, 1 string, 2 string escape, 3 whitespace, 4 comma, 5 colon,
 * 6 begin object, 7 end object, 8 begin array, 9 end array, 11 invalid, 12 end of input.
 */
class JsonReader(private val source: CharSequence) {
    @JvmField
    var currentPosition: Int = 0

    /**
     * It stores the new cursor before returning, so peekNextToken and canConsumeValue also move
     * the cursor past whitespace.
     */
    private fun skipWhitespace(): Int {
        var position = currentPosition
        while (position < source.length && tokenClass(source[position]) == WHITESPACE) {
            position++
        }
        currentPosition = position
        return position
    }

    /** The class of the next token, without consuming it. */
    fun peekNextToken(): Byte {
        val position = skipWhitespace()
        // When only whitespace is left, the result is EOF (12) and no error is thrown.
        return if (position < source.length) tokenClass(source[position]) else EOF
    }

    /** Consumes the next non-whitespace character and returns its token class. */
    fun consumeNextToken(): Byte {
        val position = skipWhitespace()
        if (position >= source.length) {
            return EOF
        }
        // Only one char is consumed: for " {" the position is 1, the cursor becomes 2, and the
        // class is 6.
        currentPosition = position + 1
        return tokenClass(source[position])
    }

    /** Consumes the next token, failing unless it is of class [expected]. */
    fun consumeToken(expected: Byte): Byte {
        val token = consumeNextToken()
        if (token != expected) {
            // Steps back over the wrong char so the message and its offset point at it; at EOF
            // nothing was consumed, so there is nothing to step back over.
            if (token != EOF) currentPosition--
            fail("Expected " + describeToken(expected) + ", but had '" + describeCurrent() + "' instead")
        }
        return token
    }

    /** True when the next character can start a value (anything but , : ] } or the end). */
    fun canConsumeValue(): Boolean {
        val position = skipWhitespace()
        if (position >= source.length) {
            return false
        }
        return when (source[position]) {
            '}', ']', ':', ',' -> false
            else -> true
        }
    }

    /** Reads a quoted string, resolving escapes. */
    fun consumeString(): String {
        val position = skipWhitespace()
        if (position >= source.length || source[position] != '"') {
            fail("Expected quotation mark '\"', but had '" + describeCurrent() + "' instead")
        }
        val builder = StringBuilder()
        // The scan starts just after the opening quote, and currentPosition does not change until
        // the string ends or fails.
        var index = position + 1
        while (true) {
            if (index >= source.length) {
                currentPosition = index
                // A string with no closing quote fails at the offset equal to the source length.
                fail("Unexpected EOF", index)
            }
            val c = source[index]
            if (c == '"') {
                currentPosition = index + 1
                return builder.toString()
            }
            if (c == '\\') {
                // appendEscape returns the index after the escape: for a backslash at 5 followed
                // by 'n', start is 6 and scanning resumes at 7.
                index = appendEscape(builder, index + 1)
                continue
            }
            builder.append(c)
            index++
        }
    }

    /** Reads a quoted string, or an unquoted literal up to the next structural character. */
    fun consumeStringLenient(): String {
        val position = skipWhitespace()
        if (position >= source.length) {
            fail("EOF", position)
        }
        if (source[position] == '"') {
            return consumeString()
        }
        var index = position
        // The literal ends at the first char whose class is not 0, such as whitespace, a quote or
        // a structural char: "true," yields "true" and leaves the cursor on the comma.
        while (index < source.length && tokenClass(source[index]) == OTHER) {
            index++
        }
        // A value that starts with a structural char, such as ',', reads as an empty literal and
        // fails here.
        if (index == position) {
            fail("Expected beginning of the string, but got " + source[position])
        }
        currentPosition = index
        return source.subSequence(position, index).toString()
    }

    fun fail(message: String, position: Int = currentPosition): Nothing {
        throw SerializationException("Unexpected JSON token at offset $position: $message")
    }

    private fun appendEscape(builder: StringBuilder, start: Int): Int {
        if (start >= source.length) {
            currentPosition = start
            fail("Expected escape sequence to continue, got EOF")
        }
        val c = source[start]
        if (c == 'u') {
            // The four hex digits sit at start+1 through start+4, so start+4 must be a valid
            // index.
            if (start + 4 >= source.length) {
                currentPosition = start
                fail("Unexpected EOF during unicode escape")
            }
            var value = 0
            for (i in 1..4) {
                val digit = Character.digit(source[start + i], 16)
                if (digit < 0) {
                    currentPosition = start + i
                    fail("Invalid toHexChar char '" + source[start + i] + "' in unicode escape")
                }
                // Each digit shifts the value left by four bits: 0, 0, 4, 1 gives 0x41, which is
                // 'A'.
                value = (value shl 4) or digit
            }
            builder.append(value.toChar())
            // The returned index is past the 'u' and its four digits.
            return start + 5
        }
        val escaped = when (c) {
            '"' -> '"'
            '\\' -> '\\'
            '/' -> '/'
            'b' -> '\b'
            'f' -> '\u000C'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            else -> {
                currentPosition = start
                fail("Invalid escaped char '$c'")
            }
        }
        builder.append(escaped)
        return start + 1
    }

    private fun describeCurrent(): String =
        if (currentPosition < source.length) source[currentPosition].toString() else "EOF"

    private companion object {
        const val OTHER: Byte = 0
        const val WHITESPACE: Byte = 3
        const val EOF: Byte = 12

        /**
         * Control chars below 0x20, other than tab, newline and carriage return, are class 11.
         * Letters, digits and every other char are class 0, which is what the lenient reader
         * collects.
         */
        fun tokenClass(c: Char): Byte = when (c) {
            '"' -> 1
            '\\' -> 2
            ' ', '\t', '\n', '\r' -> 3
            ',' -> 4
            ':' -> 5
            '{' -> 6
            '}' -> 7
            '[' -> 8
            ']' -> 9
            else -> if (c.code < 0x20) 11 else 0
        }
    }
}
