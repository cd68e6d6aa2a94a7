package app.message

import kotlinx.serialization.Serializable

/**
 * Encoded through VideoSerializer rather than a plugin-generated serializer.
 */
@Serializable(with = VideoSerializer::class)
data class Video(
    override val sessionId: String,
    override val timestamp: Long,
    override val sourceHint: String? = null,
    val attachments: List<ShareAttachment>,
) : MessageBase()
