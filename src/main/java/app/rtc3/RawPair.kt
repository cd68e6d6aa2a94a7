/*
 * Holds a key together with its raw pair string.
 */
package app.rtc3

data class RawPair(
    val key: String,
    val rawPair: String
)
