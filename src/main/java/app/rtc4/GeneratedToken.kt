/*
 * Holds a token string together with a Long expiry value, expiresAtSec.
 */
package app.rtc4

data class GeneratedToken(
    val token: String,
    val expiresAtSec: Long
)
