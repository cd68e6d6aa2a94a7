/*
 * Holds the fields of a successful authentication reply as plain values; most are nullable, and
 * both lists hold untyped entries.
 */
package app.rtc4

data class AuthOkPayload(
    val role: String?,
    val callType: CallType,
    val publishUrl: String?,
    val publishHostHeader: String?,
    val participants: List<Any>,
    val tokenExpiresAtSec: Long?,
    val message: String?,
    val idleTimeoutSeconds: Long?,
    val publishAudioAllowed: Boolean?,
    val publishVideoAllowed: Boolean?,
    val controlRuleIds: List<Any>,
    val connectionId: String?
)
