/*
 * Describes one shared attachment: id, type and uri are required, and the rest default to null.
 */
package app.message

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ShareAttachment(
    val id: kotlin.String,
    val type: ShareAttachmentType,
    val uri: kotlin.String,
    val filename: kotlin.String? = null,
    val mimeType: kotlin.String? = null,
    val sizeBytes: kotlin.Long? = null,
    val thumbUri: kotlin.String? = null,
    val widthPx: kotlin.Int? = null,
    val heightPx: kotlin.Int? = null,
    val durationMs: kotlin.Long? = null,
) {
    companion object {

        /**
         * Slots match the serializer's element indices. Only slot 1, for type, is filled, and
         * ShareAttachmentSerializer reads that slot alone, resolving it once on first use.
         */
        internal val lazySerializers: Array<Lazy<KSerializer<*>>?>  = arrayOf(
            null,
            lazy(LazyThreadSafetyMode.PUBLICATION) { SerializerLookup.shareAttachmentTypeEnumSerializer() },
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        )
    }
}
