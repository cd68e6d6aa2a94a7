package app.rtc3

/** A WHIP POST answered with an SDP answer; location is the session resource, if the server sent one. */
data class NegotiationSuccess(
    val answerSdp: String,
    val location: String?,
)
