/*
 * Converts Image to and from a structure named image with four indexed elements: sessionId,
 * timestamp, an optional sourceHint and a required attachments list. Decoding reads elements in
 * any order, marks each in a bitmask and refuses input that lacks any of sessionId, timestamp or
 * attachments. Encoding writes all of them and drops only a null sourceHint, and only when the
 * format does not encode defaults. The indices in the descriptor, childSerializers and both
 * methods must stay aligned.
 */
package app.message

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object ImageSerializer : GeneratedSerializer<Image> {
    @Suppress("deprecation")
    override val descriptor: SerialDescriptor = kotlinx.serialization.descriptors.buildClassSerialDescriptor("image") {
        element<String>("sessionId")
        element<Long>("timestamp")
        element<String?>("sourceHint", isOptional = true)
        element<List<ShareAttachment>>("attachments")
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        Long.serializer(),
        String.serializer().nullable,
        ListSerializer(ShareAttachment.serializer())
    )

    override fun deserialize(decoder: Decoder): Image {
        return decoder.decodeStructure(descriptor) {
            // One bit per element index: 0x1, 0x2, 0x4, 0x8. The required mask 0xb leaves out the
            // 0x4 of sourceHint.
            var seen = 0
            var sessionId: String? = null
            var timestamp: Long = 0
            var sourceHint: String? = null
            var attachments: List<ShareAttachment>? = null

            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        sessionId = decodeStringElement(descriptor, 0)
                        seen = seen or 0x1
                    }
                    1 -> {
                        timestamp = decodeLongElement(descriptor, 1)
                        seen = seen or 0x2
                    }
                    2 -> {
                        // sourceHint may arrive as an explicit null; its bit is still set, but it
                        // is not part of the required mask.
                        sourceHint = decodeNullableSerializableElement(descriptor, 2, String.serializer(), sourceHint)
                        seen = seen or 0x4
                    }
                    3 -> {
                        attachments = decodeSerializableElement(descriptor, 3, ListSerializer(ShareAttachment.serializer()), attachments)
                        seen = seen or 0x8
                    }
                    else -> throw SerializationException("Unknown element index $index")
                }
            }

            // sessionId, timestamp and attachments are required
            if ((seen and 0xb) != 0xb) {
                // Example: sessionId, sourceHint and attachments without timestamp give seen 0xd.
                // 0xd and 0xb is 0x9, not 0xb, so decoding fails for timestamp.
                throwMissingFieldException(seen, 0xb, descriptor)
            }

            // The two assertions cannot fail here, because the mask check above guarantees that
            // sessionId and attachments were assigned.
            Image(
                sessionId = sessionId!!,
                timestamp = timestamp,
                sourceHint = sourceHint,
                attachments = attachments!!
            )
        }
    }

    override fun serialize(encoder: Encoder, value: Image) {
        encoder.encodeStructure(descriptor) {
            encodeStringElement(descriptor, 0, value.sessionId)
            encodeLongElement(descriptor, 1, value.timestamp)
            // shouldEncodeElementDefault lets formats that encode defaults still write a null
            // sourceHint.
            if (shouldEncodeElementDefault(descriptor, 2) || value.sourceHint != null) {
                encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.sourceHint)
            }
            // Written every time, an empty list included, because decoding requires it.
            encodeSerializableElement(descriptor, 3, ListSerializer(ShareAttachment.serializer()), value.attachments)
        }
    }
}
