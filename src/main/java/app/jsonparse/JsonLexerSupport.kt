package app.jsonparse

import app.lexer.JsonReader

/** Upper bound on the chars held by [charArrayPool]; a buffer that would reach it is dropped. */
const val maxPooledChars: Int = 2 * 1024 * 1024

/** Char buffers kept for reuse by the JSON string writers (see TypedHolder.recycleBuffer). */
@JvmField
val charArrayPool: CharArrayPool = CharArrayPool()

/** Text for a token class of [JsonReader], for error messages. */
fun describeToken(token: Byte): String = when (token.toInt()) {
    1 -> "quotation mark '\"'"
    2 -> "string escape sequence '\\'"
    4 -> "comma ','"
    5 -> "colon ':'"
    6 -> "start of the object '{'"
    7 -> "end of the object '}'"
    8 -> "start of the array '['"
    9 -> "end of the array ']'"
    12 -> "end of the input"
    11 -> "invalid token"
    else -> "valid token"
}

/** Fails at the comma before the closing bracket of an object or array. */
fun failTrailingComma(reader: JsonReader, entity: String): Nothing =
    reader.fail("Trailing comma before the end of JSON $entity", reader.currentPosition - 1)
