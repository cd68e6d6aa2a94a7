/*
 * Holds an error's code and message, plus a separate registry code.
 */
package app.rtc4

internal data class InteractivePublicError(
    val code: String,
    val message: String,
    val registryCode: String
)
