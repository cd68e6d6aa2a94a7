/*
 * Converts ShareAttachment to and from any kotlinx.serialization format by walking a ten-element
 * class descriptor. Element indices 0 to 9 tie together the descriptor, childSerializers, the
 * decode loop's branches and the encode calls, so all four must change together. The type
 * element's serializer comes from slot 1 of ShareAttachment.lazySerializers, which is resolved
 * through SerializerLookup on first access. Decoding records seen elements in a bit mask and
 * rejects input lacking id, type or uri. Encoding always writes those three and writes the
 * optional ones only when non-null or when the format asks for defaults.
 */
package app.message

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
internal object ShareAttachmentSerializer : GeneratedSerializer<ShareAttachment> {
    /**
     * The element names here are the keys formats such as JSON write, so renaming one changes the
     * encoded output.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.dorbevex.im.im_app.share.model.ShareAttachment") {
            element<String>("id")
            element<ShareAttachmentType>("type")
            element<String>("uri")
            element<String?>("filename", isOptional = true)
            element<String?>("mimeType", isOptional = true)
            element<Long?>("sizeBytes", isOptional = true)
            element<String?>("thumbUri", isOptional = true)
            element<Int?>("widthPx", isOptional = true)
            element<Int?>("heightPx", isOptional = true)
            element<Long?>("durationMs", isOptional = true)
        }

    /**
     * Returns one serializer per element, in descriptor order, so its order must match the
     * descriptor's indices.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val serializers = ShareAttachment.lazySerializers
        return arrayOf(
            String.serializer(),
            serializers[1]!!.value,
            String.serializer(),
            String.serializer().nullable,
            String.serializer().nullable,
            Long.serializer().nullable,
            String.serializer().nullable,
            Int.serializer().nullable,
            Int.serializer().nullable,
            Long.serializer().nullable
        )
    }

    override fun deserialize(decoder: Decoder): ShareAttachment {
        val compositeDecoder = decoder.beginStructure(descriptor)
        val serializers = ShareAttachment.lazySerializers
        // Bit i is set once element i has been read; for example, reading id and uri gives 1 or 4
        // = 5.
        var bits = 0
        var notDone = true
        // The empty-string placeholders for the required strings never reach the result, because a
        // missing id or uri fails the bit check below.
        var id = ""
        var type: ShareAttachmentType? = null
        var uri = ""
        var filename: kotlin.String? = null
        var mimeType: kotlin.String? = null
        var sizeBytes: kotlin.Long? = null
        var thumbUri: kotlin.String? = null
        var widthPx: kotlin.Int? = null
        var heightPx: kotlin.Int? = null
        var durationMs: kotlin.Long? = null

        while (notDone) {
            // -1 (DECODE_DONE) ends the loop; any index outside 0–9 throws SerializationException.
            val elementIndex = compositeDecoder.decodeElementIndex(descriptor)
            when (elementIndex) {
                -1 -> {
                    notDone = false
                }

                0 -> {
                    id = compositeDecoder.decodeStringElement(descriptor, 0)
                    bits = bits or 1
                }

                1 -> {
                    // Passing the current type as the previous value lets a format that meets the
                    // element twice take the earlier result into account.
                    type = compositeDecoder.decodeSerializableElement(descriptor, 1, serializers[1]!!.value as KSerializer<ShareAttachmentType>, type)
                    bits = bits or 2
                }

                2 -> {
                    uri = compositeDecoder.decodeStringElement(descriptor, 2)
                    bits = bits or 4
                }

                3 -> {
                    // Optional elements are decoded as nullable, so an explicit null in the input
                    // yields null just as an absent key does.
                    filename = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, String.serializer(), filename)
                    bits = bits or 8
                }

                4 -> {
                    mimeType = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, String.serializer(), mimeType)
                    bits = bits or 16
                }

                5 -> {
                    sizeBytes = compositeDecoder.decodeNullableSerializableElement(descriptor, 5, Long.serializer(), sizeBytes)
                    bits = bits or 32
                }

                6 -> {
                    thumbUri = compositeDecoder.decodeNullableSerializableElement(descriptor, 6, String.serializer(), thumbUri)
                    bits = bits or 64
                }

                7 -> {
                    widthPx = compositeDecoder.decodeNullableSerializableElement(descriptor, 7, Int.serializer(), widthPx)
                    bits = bits or 128
                }

                8 -> {
                    heightPx = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, Int.serializer(), heightPx)
                    bits = bits or 256
                }

                9 -> {
                    durationMs = compositeDecoder.decodeNullableSerializableElement(descriptor, 9, Long.serializer(), durationMs)
                    bits = bits or 512
                }

                else -> throw SerializationException("Unknown element index $elementIndex")
            }
        }

        // endStructure runs before the required check, so the format finishes consuming the object
        // even when a field turns out to be missing.
        compositeDecoder.endStructure(descriptor)
        // id, type and uri are required
        if (7 != (bits and 7)) {
            // With id and uri present but type absent, bits is 5, and 5 and 7 is 5, not 7, so this
            // throws, naming the missing field from the descriptor.
            throwMissingFieldException(bits, 7, descriptor)
        }
        // Reaching here means bit 2 was set, so type holds the decoded value.
        return ShareAttachment(id, type!!, uri, filename, mimeType, sizeBytes, thumbUri, widthPx, heightPx, durationMs)
    }

    /**
     * Writes elements in index order; id, type and uri are always written.
     */
    override fun serialize(encoder: Encoder, value: ShareAttachment) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        val serializers = ShareAttachment.lazySerializers
        compositeEncoder.encodeStringElement(descriptor, 0, value.id)
        compositeEncoder.encodeSerializableElement(descriptor, 1, serializers[1]!!.value as KSerializer<ShareAttachmentType>, value.type)
        compositeEncoder.encodeStringElement(descriptor, 2, value.uri)
        // A null optional is written only when the encoder is set to encode defaults. Otherwise it
        // is left out, and decoding restores the null default.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 3) || value.filename != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.filename)
        }

        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 4) || value.mimeType != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 4, String.serializer(), value.mimeType)
        }

        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 5) || value.sizeBytes != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 5, Long.serializer(), value.sizeBytes)
        }

        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 6) || value.thumbUri != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 6, String.serializer(), value.thumbUri)
        }

        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 7) || value.widthPx != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 7, Int.serializer(), value.widthPx)
        }

        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 8) || value.heightPx != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 8, Int.serializer(), value.heightPx)
        }

        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 9) || value.durationMs != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 9, Long.serializer(), value.durationMs)
        }

        compositeEncoder.endStructure(descriptor)
    }
}
