/*
 * Holds a deep-link message: the link url, where it came from, an optional path and extra
 * parameters, next to the session fields that DeepLinkSerializer encodes.
 */
package app.message

import kotlinx.serialization.Serializable

@Serializable(with = DeepLinkSerializer::class)
data class DeepLink(
    override val sessionId: String,
    override val timestamp: Long,
    override val sourceHint: String? = null,
    val url: String,
    val source: DeepLinkSource,
    val path: String? = null,
    val parameters: ExtrasMap = emptyMap()
) : MessageBase() {
    /**
     * Lets callers give url and source right after timestamp, with sourceHint fixed to null.
     */
    constructor(
        sessionId: String,
        timestamp: Long,
        url: String,
        source: DeepLinkSource,
        path: String? = null,
        parameters: ExtrasMap = emptyMap()
    ) : this(
        sessionId = sessionId,
        timestamp = timestamp,
        sourceHint = null,
        url = url,
        source = source,
        path = path,
        parameters = parameters
    )
}
