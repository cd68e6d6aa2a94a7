/*
 * Converts FilePayload to and from a four-element structure named file: sessionId, timestamp, an
 * optional sourceHint and a required attachments list. Decoding loops over whatever element
 * indices the format returns, records each in a bitmask, and fails if sessionId, timestamp or
 * attachments never came. Encoding writes every element, except that a null sourceHint is dropped
 * when defaults are off. The descriptor, childSerializers and both methods must keep the same
 * index order.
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
object FileSerializer : GeneratedSerializer<FilePayload> {
    @Suppress("deprecation")
    override val descriptor: SerialDescriptor = kotlinx.serialization.descriptors.buildClassSerialDescriptor("file") {
        element<String>("sessionId")
        element<Long>("timestamp")
        element<String?>("sourceHint", isOptional = true)
        element<List<ShareAttachment>>("attachments")
    }

    /**
     * Entry i is the serializer of descriptor element i, so the two must change together.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        Long.serializer(),
        String.serializer().nullable,
        ListSerializer(ShareAttachment.serializer())
    )

    override fun deserialize(decoder: Decoder): FilePayload {
        return decoder.decodeStructure(descriptor) {
            // Bits: 0x1 sessionId, 0x2 timestamp, 0x4 sourceHint, 0x8 attachments; 0xb is the
            // required set, which leaves out sourceHint.
            var seen = 0
            var sessionId: String? = null
            var timestamp: Long = 0
            var sourceHint: String? = null
            var attachments: List<ShareAttachment>? = null

            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    // Ends the while loop once the format reports that no elements are left.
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
                        sourceHint = decodeNullableSerializableElement(descriptor, 2, String.serializer(), sourceHint)
                        seen = seen or 0x4
                    }
                    3 -> {
                        // Passing the earlier list lets the list serializer handle a repeated
                        // attachments element against what was already read.
                        attachments = decodeSerializableElement(descriptor, 3, ListSerializer(ShareAttachment.serializer()), attachments)
                        seen = seen or 0x8
                    }
                    else -> throw SerializationException("Unknown element index $index")
                }
            }

            // sessionId, timestamp and attachments are required
            if ((seen and 0xb) != 0xb) {
                // Example: a payload with only sessionId and timestamp gives seen 0x3. 0x3 and 0xb
                // is 0x3, so this fails with attachments (0x8) missing. A missing sourceHint on
                // its own never fails.
                throwMissingFieldException(seen, 0xb, descriptor)
            }

            // timestamp needs no assertion, because its bit is required and so its 0 start value
            // is always replaced.
            FilePayload(
                sessionId = sessionId!!,
                timestamp = timestamp,
                sourceHint = sourceHint,
                attachments = attachments!!
            )
        }
    }

    override fun serialize(encoder: Encoder, value: FilePayload) {
        encoder.encodeStructure(descriptor) {
            encodeStringElement(descriptor, 0, value.sessionId)
            encodeLongElement(descriptor, 1, value.timestamp)
            if (shouldEncodeElementDefault(descriptor, 2) || value.sourceHint != null) {
                encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.sourceHint)
            }
            // attachments is required, so it is written even when the list is empty.
            encodeSerializableElement(descriptor, 3, ListSerializer(ShareAttachment.serializer()), value.attachments)
        }
    }
}
