/*
 * Converts DeepLink to and from its serial form, one element at a time. The descriptor fixes seven
 * indexed elements, and childSerializers, deserialize and serialize must follow the same index
 * order. Decoding accepts elements in any order, marks each one in a bitmask and checks that the
 * four required ones arrived before it builds the object. Encoding always writes the required
 * elements, and writes each optional one only when it differs from its default or the format asks
 * for defaults.
 */
package app.message

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object DeepLinkSerializer : GeneratedSerializer<DeepLink> {
    @Suppress("deprecation")
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("deeplink") {
        element<String>("sessionId")
        element<Long>("timestamp")
        element<String?>("sourceHint", isOptional = true)
        element<String>("url")
        element("source", ShareSourceSerializer.descriptor)
        element<String?>("path", isOptional = true)
        element("parameters", ExtrasSerializer.descriptor, isOptional = true)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        Long.serializer(),
        String.serializer().nullable,
        String.serializer(),
        ShareSourceSerializer,
        String.serializer().nullable,
        ExtrasSerializer
    )

    override fun deserialize(decoder: Decoder): DeepLink {
        return decoder.decodeStructure(descriptor) {
            // Bit i is set once element i has been read: 0x1 sessionId, 0x2 timestamp, 0x4
            // sourceHint, 0x8 url, 0x10 source, 0x20 path, 0x40 parameters.
            var seen = 0
            var sessionId: String? = null
            // The 0 start is only a placeholder; the required-field check ensures that a real
            // value replaces it.
            var timestamp: Long = 0
            var sourceHint: String? = null
            var url: String? = null
            var source: DeepLinkSource? = null
            var path: String? = null
            var parameters: ExtrasMap? = null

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
                        // The earlier value is passed in, so a key read twice is decoded again,
                        // and for a string the later value wins.
                        sourceHint = decodeNullableSerializableElement(descriptor, 2, String.serializer(), sourceHint)
                        seen = seen or 0x4
                    }
                    3 -> {
                        url = decodeStringElement(descriptor, 3)
                        seen = seen or 0x8
                    }
                    4 -> {
                        source = decodeSerializableElement(descriptor, 4, ShareSourceSerializer, source)
                        seen = seen or 0x10
                    }
                    5 -> {
                        path = decodeNullableSerializableElement(descriptor, 5, String.serializer(), path)
                        seen = seen or 0x20
                    }
                    6 -> {
                        parameters = decodeSerializableElement(descriptor, 6, ExtrasSerializer, parameters)
                        seen = seen or 0x40
                    }
                    else -> throw SerializationException("Unknown element index $index")
                }
            }

            // sessionId, timestamp, url and source are required
            if ((seen and 0x1b) != 0x1b) {
                // Example: input with sessionId, timestamp and url but no source gives seen 0xb.
                // 0xb and 0x1b is 0xb, not 0x1b, so the call fails, with bit 0x10 marking source
                // as absent.
                throwMissingFieldException(seen, 0x1b, descriptor)
            }

            // The non-null assertions hold because the mask check passed; parameters falls back to
            // an empty map when its element was absent.
            DeepLink(
                sessionId = sessionId!!,
                timestamp = timestamp,
                sourceHint = sourceHint,
                url = url!!,
                source = source!!,
                path = path,
                parameters = parameters ?: emptyMap()
            )
        }
    }

    override fun serialize(encoder: Encoder, value: DeepLink) {
        encoder.encodeStructure(descriptor) {
            encodeStringElement(descriptor, 0, value.sessionId)
            encodeLongElement(descriptor, 1, value.timestamp)
            // An optional element is written only if the format asks for defaults or the value is
            // not its default, which is null here, so with defaults off a null sourceHint leaves
            // no entry.
            if (shouldEncodeElementDefault(descriptor, 2) || value.sourceHint != null) {
                encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.sourceHint)
            }
            encodeStringElement(descriptor, 3, value.url)
            encodeSerializableElement(descriptor, 4, ShareSourceSerializer, value.source)
            if (shouldEncodeElementDefault(descriptor, 5) || value.path != null) {
                encodeNullableSerializableElement(descriptor, 5, String.serializer(), value.path)
            }
            // Map equality compares contents, so any empty parameters map counts as the default
            // and is skipped unless defaults are requested.
            if (shouldEncodeElementDefault(descriptor, 6) || value.parameters != emptyMap<String, String>()) {
                encodeSerializableElement(descriptor, 6, ExtrasSerializer, value.parameters)
            }
        }
    }
}
