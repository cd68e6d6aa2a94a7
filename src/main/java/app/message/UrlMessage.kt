/*
 * Link message in the MessageBase family: a required url with an optional title and subtitle next
 * to the shared fields.
 */
package app.message

import kotlinx.serialization.Serializable

@Serializable
data class UrlMessage(
    override val timestamp: kotlin.Long,
    override val sessionId: kotlin.String,
    override val sourceHint: kotlin.String? = null,
    val url: kotlin.String,
    val title: kotlin.String? = null,
    val subtitle: kotlin.String? = null
) : MessageBase() {
    // Hashed in serial order: sessionId, timestamp, sourceHint, url, title, subtitle.
    override fun hashCode(): Int {
        // Each null optional adds 0 at its step, so a message with only url set still hashes
        // through every multiplication.
        var result = sessionId.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + (sourceHint?.hashCode() ?: 0)
        result = 31 * result + url.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        return 31 * result + (subtitle?.hashCode() ?: 0)
    }

    /**
     * Prints with the label "Url" rather than the class name.
     */
    override fun toString(): kotlin.String =
        "Url(sessionId=$sessionId, timestamp=$timestamp, sourceHint=$sourceHint, url=$url, title=$title, subtitle=$subtitle)"

    companion object
}
