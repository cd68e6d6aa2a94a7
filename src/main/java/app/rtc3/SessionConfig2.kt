package app.rtc3

/** Settings an [RtcSession] is built with: the vhost decoded from the join token. */
data class SessionConfig2(val vhost: String)
