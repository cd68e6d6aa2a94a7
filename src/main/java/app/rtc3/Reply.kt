/*
 * Immutable result that holds a failure kind, a status code and an optional codecs string.
 */
package app.rtc3

data class Reply(
    val outcome: FailureKind,
    val status: Int,
    val codecs: String?,
)
