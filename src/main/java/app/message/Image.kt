/*
 * Holds an image-sharing message: session fields plus the image attachments, encoded by
 * ImageSerializer.
 */
package app.message

import kotlinx.serialization.Serializable

@Serializable(with = ImageSerializer::class)
data class Image(
    override val sessionId: String,
    override val timestamp: Long,
    override val sourceHint: String? = null,
    val attachments: List<ShareAttachment>
) : MessageBase()
