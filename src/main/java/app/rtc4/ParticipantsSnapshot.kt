/*
 * Immutable pairing of an AuthOkPayload with an untyped map of media states.
 */
package app.rtc4

data class ParticipantsSnapshot(
    val payload: AuthOkPayload,
    val mediaStates: Map<*, *>
)
