/*
 * Holds a resolved IP with its typed and raw node source.
 */
package app.rtc3

data class ResolvedNode(
    val ip: String,
    val nodeSource: MediaServerType,
    val rawNodeSource: String
)
