/*
 * Converts Video to and from kotlinx.serialization formats under the serial name "video", the tag
 * MessageBase's sealed serializer uses for this subclass. The shared fields are encoded as
 * primitives or nullable strings. The attachments list goes through the serializer in slot 3 of
 * Video.childSerializers, which deserialize and serialize cast to a List<ShareAttachment>
 * serializer. Decoding requires sessionId, timestamp and attachments through a bit mask, and
 * serialize writes a null sourceHint only when the format asks for defaults.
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
import kotlinx.serialization.internal.throwMissingFieldException
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
internal object VideoMessageSerializer : GeneratedSerializer<Video> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("video") {
            element<String>("sessionId")
            element<Long>("timestamp")
            element<String?>("sourceHint", isOptional = true)
            // Declared without isOptional, so attachments is required like sessionId and
            // timestamp.
            element<List<ShareAttachment>>("attachments")
        }

    /**
     * Entry 3 is read from Video.childSerializers and its value is resolved on access, so it must
     * yield a serializer for List<ShareAttachment> to match the casts below.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val serializers = Video.childSerializers
        return arrayOf(
            String.serializer(),
            Long.serializer(),
            String.serializer().nullable,
            serializers[3].value
        )
    }

    override fun deserialize(decoder: Decoder): Video {
        val compositeDecoder = decoder.beginStructure(descriptor)
        val serializers = Video.childSerializers
        var bits = 0
        var sessionId = ""
        var sourceHint: String? = null
        // Stays null until element 3 is decoded; the bit check below ensures it was set before
        // attachments!! runs.
        var attachments: List<ShareAttachment>? = null
        var timestamp: Long = 0
        var notDone = true

        while (notDone) {
            val elementIndex = compositeDecoder.decodeElementIndex(descriptor)
            when (elementIndex) {
                -1 -> {
                    notDone = false
                }

                0 -> {
                    sessionId = compositeDecoder.decodeStringElement(descriptor, 0)
                    bits = bits or 1
                }

                1 -> {
                    timestamp = compositeDecoder.decodeLongElement(descriptor, 1)
                    bits = bits or 2
                }

                2 -> {
                    sourceHint = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, String.serializer(), sourceHint)
                    bits = bits or 4
                }

                3 -> {
                    attachments =
                        compositeDecoder.decodeSerializableElement(
                            descriptor,
                            3,
                            serializers[3].value as KSerializer<List<ShareAttachment>>,
                            attachments
                        )
                    bits = bits or 8
                }

                else -> throw SerializationException("Unknown element index $elementIndex")
            }
        }

        compositeDecoder.endStructure(descriptor)
        // sessionId, timestamp and attachments are required
        if (11 != (bits and 11)) {
            // 11 is 1 + 2 + 8 for sessionId, timestamp and attachments. A video with an empty list
            // still sets bit 8, while one with the key missing gives 7, and 7 and 11 is 3, so this
            // throws.
            throwMissingFieldException(bits, 11, descriptor)
        }
        return Video(sessionId, timestamp, sourceHint, attachments!!)
    }

    override fun serialize(encoder: Encoder, value: Video) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        val serializers = Video.childSerializers
        compositeEncoder.encodeStringElement(descriptor, 0, value.sessionId)
        compositeEncoder.encodeLongElement(descriptor, 1, value.timestamp)
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 2) || value.sourceHint != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.sourceHint)
        }

        // Attachments are written unconditionally, even when the list is empty.
        compositeEncoder.encodeSerializableElement(descriptor, 3, serializers[3].value as KSerializer<List<ShareAttachment>>, value.attachments)
        compositeEncoder.endStructure(descriptor)
    }
}
