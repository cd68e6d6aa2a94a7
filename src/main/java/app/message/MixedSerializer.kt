/*
 * Converts Mixed to and from a structure named mixed of six indexed elements. Only sessionId and
 * timestamp are required; sourceHint, text, url and attachments may each be absent. Decoding
 * records the elements it meets in a bitmask and checks only the two required bits, so absent
 * optional values stay null or an empty list. Encoding always writes the required pair, and writes
 * each optional element only when it differs from its default or the format asks for defaults. All
 * four places that list elements must keep the same index order.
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
object MixedSerializer : GeneratedSerializer<Mixed> {
    @Suppress("deprecation")
    override val descriptor: SerialDescriptor = kotlinx.serialization.descriptors.buildClassSerialDescriptor("mixed") {
        element<String>("sessionId")
        element<Long>("timestamp")
        element<String?>("sourceHint", isOptional = true)
        element<String?>("text", isOptional = true)
        element<String?>("url", isOptional = true)
        element<List<ShareAttachment>>("attachments", isOptional = true)
    }

    /**
     * Same index order as the descriptor; attachments uses a non-nullable list serializer because
     * that element is never null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        Long.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        ListSerializer(ShareAttachment.serializer())
    )

    override fun deserialize(decoder: Decoder): Mixed {
        return decoder.decodeStructure(descriptor) {
            // Bits: 0x1 sessionId, 0x2 timestamp, 0x4 sourceHint, 0x8 text, 0x10 url, 0x20
            // attachments.
            var seen = 0
            var sessionId: String? = null
            var timestamp: Long = 0
            var sourceHint: String? = null
            var text: String? = null
            var url: String? = null
            // Starts as an empty list, not null, so the object can be built without a fallback
            // when attachments is absent.
            var attachments: List<ShareAttachment> = emptyList()

            loop@ while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        sessionId = decodeStringElement(descriptor, 0)
                        seen = seen or 0x1
                    }
                    1 -> {
                        timestamp = decodeLongElement(descriptor, 1)
                        seen = seen or 0x2
                    }
                    2 -> {
                        sourceHint = decodeNullableSerializableElement(descriptor, 2, String.serializer(), sourceHint)
                        seen = seen or 0x4
                    }
                    3 -> {
                        // text and url are nullable, so input may carry them as explicit null;
                        // either way their bit is recorded but never checked.
                        text = decodeNullableSerializableElement(descriptor, 3, String.serializer(), text)
                        seen = seen or 0x8
                    }
                    4 -> {
                        url = decodeNullableSerializableElement(descriptor, 4, String.serializer(), url)
                        seen = seen or 0x10
                    }
                    5 -> {
                        attachments = decodeSerializableElement(descriptor, 5, ListSerializer(ShareAttachment.serializer()), attachments)
                        seen = seen or 0x20
                    }
                    else -> throw SerializationException("Unknown element index $index")
                }
            }

            // sessionId and timestamp are required
            if ((seen and 0x3) != 0x3) {
                // Example: input with only sessionId and timestamp gives seen 0x3, which passes,
                // with text and url left null and attachments empty. Input without timestamp gives
                // 0x1, which fails.
                throwMissingFieldException(seen, 0x3, descriptor)
            }

            // Only sessionId needs an assertion, and the mask check guarantees it.
            Mixed(
                sessionId = sessionId!!,
                timestamp = timestamp,
                sourceHint = sourceHint,
                text = text,
                url = url,
                attachments = attachments
            )
        }
    }

    override fun serialize(encoder: Encoder, value: Mixed) {
        encoder.encodeStructure(descriptor) {
            encodeStringElement(descriptor, 0, value.sessionId)
            encodeLongElement(descriptor, 1, value.timestamp)
            if (shouldEncodeElementDefault(descriptor, 2) || value.sourceHint != null) {
                encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.sourceHint)
            }
            // text and url follow the same rule as sourceHint: null is the default and is written
            // only when defaults are encoded.
            if (shouldEncodeElementDefault(descriptor, 3) || value.text != null) {
                encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.text)
            }
            if (shouldEncodeElementDefault(descriptor, 4) || value.url != null) {
                encodeNullableSerializableElement(descriptor, 4, String.serializer(), value.url)
            }
            // The comparison is by content, so any empty attachment list counts as the default and
            // is left out unless defaults are requested.
            if (shouldEncodeElementDefault(descriptor, 5) || value.attachments != emptyList<ShareAttachment>()) {
                encodeSerializableElement(descriptor, 5, ListSerializer(ShareAttachment.serializer()), value.attachments)
            }
        }
    }
}
