/*
 * Immutable participant record: user id, role, play/publish URLs and host header.
 */
package app.rtc4

data class ParticipantInfo(
    val userId: String,
    val role: String?,
    val playUrl: String?,
    val publishUrl: String?,
    val hostHeader: String?
)
