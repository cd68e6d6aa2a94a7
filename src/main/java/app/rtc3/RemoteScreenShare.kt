package app.rtc3

/** A remote user's screen share turning on or off (RtcCallCore's onRemoteScreenShareChanged). */
data class RemoteScreenShare(val userId: String, val screenActive: Boolean)
