/*
 * Pairs a request type with a peer id and a retired flag.
 */
package app.rtc4

internal data class PeerRequest(
    val type: String,
    val peer: String,
    val retired: Boolean,
)
