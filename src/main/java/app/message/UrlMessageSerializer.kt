/*
 * Converts UrlMessage to and from kotlinx.serialization formats under the serial name "url", which
 * MessageBase's sealed serializer in SerializerLookup uses as this subclass's type tag. The
 * descriptor lists sessionId before timestamp, while the constructor takes timestamp first, so the
 * decode result reorders them by hand. Decoding tracks seen elements in a bit mask and requires
 * sessionId, timestamp and url. Encoding skips null optionals unless the format asks for defaults.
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
internal object UrlMessageSerializer : GeneratedSerializer<UrlMessage> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("url") {
            element<String>("sessionId")
            element<Long>("timestamp")
            element<String?>("sourceHint", isOptional = true)
            element<String>("url")
            element<String?>("title", isOptional = true)
            element<String?>("subtitle", isOptional = true)
        }

    /**
     * One serializer per element, in descriptor order; the nullable wrappers mark the three
     * optional strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            Long.serializer(),
            String.serializer().nullable,
            String.serializer(),
            String.serializer().nullable,
            String.serializer().nullable
        )
    }

    override fun deserialize(decoder: Decoder): UrlMessage {
        val compositeDecoder = decoder.beginStructure(descriptor)
        var bits = 0
        // Placeholders for required values: each is either overwritten or the input is rejected by
        // the bit check below.
        var sessionId = ""
        var timestamp = 0L
        var sourceHint: String? = null
        var url = ""
        var title: String? = null
        var subtitle: String? = null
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
                    // sourceHint sets bit 4, which the required mask 11 leaves out, so the hint
                    // may be absent.
                    sourceHint = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, String.serializer(), sourceHint)
                    bits = bits or 4
                }

                3 -> {
                    url = compositeDecoder.decodeStringElement(descriptor, 3)
                    bits = bits or 8
                }

                4 -> {
                    title = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, String.serializer(), title)
                    bits = bits or 16
                }

                5 -> {
                    subtitle = compositeDecoder.decodeNullableSerializableElement(descriptor, 5, String.serializer(), subtitle)
                    bits = bits or 32
                }

                else -> throw SerializationException("Unknown element index $elementIndex")
            }
        }

        compositeDecoder.endStructure(descriptor)
        // sessionId, timestamp and url are required
        if (11 != (bits and 11)) {
            // 11 is 1 + 2 + 8 for sessionId, timestamp and url. Input with sessionId, timestamp
            // and sourceHint but no url gives bits 7, and 7 and 11 is 3, so this throws.
            throwMissingFieldException(bits, 11, descriptor)
        }
        // Arguments follow the constructor order, timestamp before sessionId, not the element
        // order.
        return UrlMessage(timestamp, sessionId, sourceHint, url, title, subtitle)
    }

    /**
     * Writes sessionId, timestamp and url every time, and writes each optional only when it is
     * non-null or when defaults are to be encoded.
     */
    override fun serialize(encoder: Encoder, value: UrlMessage) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        val sessionId = value.sessionId
        val subtitle = value.subtitle
        val title = value.title
        val sourceHint = value.sourceHint
        compositeEncoder.encodeStringElement(descriptor, 0, sessionId)
        compositeEncoder.encodeLongElement(descriptor, 1, value.timestamp)
        // When this is false and the hint is null, the key is left out entirely, and decoding
        // falls back to the null default.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 2) || sourceHint != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 2, String.serializer(), sourceHint)
        }

        compositeEncoder.encodeStringElement(descriptor, 3, value.url)
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 4) || title != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 4, String.serializer(), title)
        }

        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 5) || subtitle != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 5, String.serializer(), subtitle)
        }

        compositeEncoder.endStructure(descriptor)
    }
}
