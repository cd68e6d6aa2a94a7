/*
 * Holds a file-sharing message: session fields plus the shared attachments, encoded by
 * FileSerializer.
 */
package app.message

import kotlinx.serialization.Serializable

@Serializable(with = FileSerializer::class)
data class FilePayload(
    override val sessionId: String,
    override val timestamp: Long,
    override val sourceHint: String? = null,
    val attachments: List<ShareAttachment>
) : MessageBase()
