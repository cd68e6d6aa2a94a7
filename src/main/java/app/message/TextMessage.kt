/*
 * Plain-text message in the MessageBase family, carrying the shared timestamp, session and
 * source-hint fields plus its text.
 */
package app.message

import kotlinx.serialization.Serializable

@Serializable
data class TextMessage(
    override val timestamp: kotlin.Long,
    override val sessionId: kotlin.String,
    override val sourceHint: kotlin.String? = null,
    val text: kotlin.String,
) : MessageBase() {
    // Hashed in serial order: sessionId, timestamp, sourceHint, text.
    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + (sourceHint?.hashCode() ?: 0)
        return 31 * result + text.hashCode()
    }

    /**
     * Prints with the label "Text" rather than the class name.
     */
    override fun toString(): kotlin.String =
        "Text(sessionId=$sessionId, timestamp=$timestamp, sourceHint=$sourceHint, text=$text)"

    companion object
}
