/*
 * Callback contract for routed signaling: messages from a peer arrive with that sender's user id,
 * while room-wide ones (admin control, forced leave) carry only their payload.
 */
package app.rtc4

import org.json.JSONObject

/**
 * Receives the signaling messages SignalingSocketListener routes by type, and socket errors.
 */
interface SignalingListener {
    fun onAdminControl(data: JSONObject)
    fun onJoin(fromUserId: String, data: JSONObject)
    fun onMediaState(fromUserId: String, data: JSONObject)
    fun onLeave(fromUserId: String, data: JSONObject)
    fun onForceLeave(data: JSONObject)
    fun onOffer(fromUserId: String, data: JSONObject)
    fun onAnswer(fromUserId: String, data: JSONObject)
    fun onIceCandidate(fromUserId: String, data: JSONObject)
    /**
     * Errors come in two shapes: a code with its message here, or a message with an optional cause
     * below.
     */
    fun onError(code: String, message: String)
    fun onError(message: String, throwable: Throwable?)
    fun onTokenExpired(expiresAt: Long)
}
