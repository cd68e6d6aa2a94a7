/*
 * Serializable message that carries optional text, an optional URL and a list of attachments, each
 * defaulting to absent or empty.
 */
package app.message

import kotlinx.serialization.Serializable

@Serializable
data class Mixed(
    override val sessionId: String,
    override val timestamp: Long,
    override val sourceHint: String? = null,
    val text: String? = null,
    val url: String? = null,
    val attachments: List<ShareAttachment> = emptyList(),
) : MessageBase()
