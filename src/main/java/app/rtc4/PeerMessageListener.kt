package app.rtc4

/** Told on the main thread of each signaling MESSAGE a peer sends in the call. */
interface PeerMessageListener {
    fun onSignalingMessage(fromUserId: String, message: String)
}
