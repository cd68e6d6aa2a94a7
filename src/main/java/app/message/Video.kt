/*
 * Declares the video message: session fields plus a list of attachments, with its element
 * serializers kept in the companion.
 */
package app.message

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Encoded through VideoMessageSerializer rather than a plugin-generated serializer.
 */
@Serializable(with = VideoMessageSerializer::class)
data class Video(
    override val sessionId: String,
    override val timestamp: Long,
    override val sourceHint: String? = null,
    val attachments: List<ShareAttachment>,
) : MessageBase() {
    /**
     * Each serializer is built on first access. The attachment one uses publication mode, so
     * concurrent first calls may each build one, but all of them get the first value stored.
     */
    companion object {
        /** Element serializers by index, made on first use. */
        internal val childSerializers: Array<Lazy<KSerializer<*>>> = arrayOf(
            lazy { String.serializer() },
            lazy { Long.serializer() },
            lazy { String.serializer().nullable },
            lazy(LazyThreadSafetyMode.PUBLICATION) { SerializerLookup.shareAttachmentSerializer() },
        )
    }
}
