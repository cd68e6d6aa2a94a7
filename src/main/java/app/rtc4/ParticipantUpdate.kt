/*
 * Pairs a participant's info with that participant's media state in one value.
 */
package app.rtc4

data class ParticipantUpdate(
    val info: ParticipantInfo,
    val mediaState: ParticipantMediaState,
)
