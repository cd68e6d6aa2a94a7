/*
 * Pairs a parsed participant list with an untyped map of media states.
 */
package app.rtc4

data class ParsedParticipants(
    val participants: List<Any>,
    val mediaStates: Map<Any?, Any?>
)
