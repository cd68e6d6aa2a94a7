/*
 * Turns a Shortcut into six indexed elements and back, following the plugin-generated serializer
 * pattern. The descriptor, childSerializers and both the decode and encode branches share the
 * indices 0 to 5, so any reordering must change all four together. Decoding records each element
 * it reads as one bit in a mask. It then checks the required bits and fills the optional
 * parameters element with its default when that element is absent. Encoding always writes the
 * three required elements and skips the optional ones when they hold their defaults.
 */
package app.message

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object ShortcutSerializer : GeneratedSerializer<Shortcut> {
  /** parameters 欄位的序列化器（延遲建立） */
  private val parametersSerializer: KSerializer<Map<String, Value>> by lazy(LazyThreadSafetyMode.PUBLICATION) {
    MapSerializer(String.serializer(), Value.serializer())
  }

  /**
   * The serial name is "shortcut" with six elements, and isOptional marks
   * an element as optional.
   */
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("shortcut") {
    element<String>("sessionId")
    element<Long>("timestamp")
    element<String?>("sourceHint", isOptional = true)
    element<String>("shortcutId")
    element<String?>("xcxId", isOptional = true)
    element<Map<String, Value>>("parameters", isOptional = true)
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    // The order follows the descriptor indices: sessionId, timestamp, sourceHint, shortcutId,
    // xcxId, parameters.
    return arrayOf(String.serializer(), Long.serializer(), String.serializer().nullable, String.serializer(), String.serializer().nullable, parametersSerializer)
  }

  override fun deserialize(decoder: Decoder): Shortcut {
    val descriptor = descriptor
    val input: CompositeDecoder = decoder.beginStructure(descriptor)
    var parameters: Map<String, Value>? = null
    // Each element sets its own bit: 1 sessionId, 2 timestamp, 4 sourceHint, 8 shortcutId, 16
    // xcxId, 32 parameters.
    var seen = 0
    var sessionId: String? = null
    var sourceHint: String? = null
    var shortcutId: String? = null
    var xcxId: String? = null
    var timestamp = 0L
    var reading = true
    while (reading) {
      // Elements can arrive in any order until DECODE_DONE, and any index outside 0 to 5 raises
      // SerializationException.
      when (val index = input.decodeElementIndex(descriptor)) {
        CompositeDecoder.DECODE_DONE -> reading = false
        0 -> {
          sessionId = input.decodeStringElement(descriptor, 0)
          seen = seen or 1
        }
        1 -> {
          timestamp = input.decodeLongElement(descriptor, 1)
          seen = seen or 2
        }
        2 -> {
          sourceHint = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), sourceHint)
          seen = seen or 4
        }
        3 -> {
          shortcutId = input.decodeStringElement(descriptor, 3)
          seen = seen or 8
        }
        4 -> {
          xcxId = input.decodeNullableSerializableElement(descriptor, 4, String.serializer(), xcxId)
          seen = seen or 16
        }
        5 -> {
          parameters = input.decodeSerializableElement(descriptor, 5, parametersSerializer, parameters)
          seen = seen or 32
        }
        else -> throw SerializationException("Unknown element index $index")
      }
    }
    input.endStructure(descriptor)
    // 必填欄位：sessionId、timestamp、shortcutId
    if ((seen and 11) != 11) {
      throwMissingFieldException(seen, 11, descriptor)
    }
    return Shortcut(
      sessionId!!,
      timestamp,
      sourceHint,
      shortcutId!!,
      xcxId,
      if ((seen and 32) == 0) emptyMap() else parameters!!,
    )
  }

  override fun serialize(encoder: Encoder, value: Shortcut) {
    val descriptor = descriptor
    val output: CompositeEncoder = encoder.beginStructure(descriptor)
    output.encodeStringElement(descriptor, 0, value.sessionId)
    output.encodeLongElement(descriptor, 1, value.timestamp)
    // Optional elements are written only when the format asks for defaults or the value differs
    // from its null default.
    if (output.shouldEncodeElementDefault(descriptor, 2) || value.sourceHint != null) {
      output.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.sourceHint)
    }
    output.encodeStringElement(descriptor, 3, value.shortcutId)
    if (output.shouldEncodeElementDefault(descriptor, 4) || value.xcxId != null) {
      output.encodeNullableSerializableElement(descriptor, 4, String.serializer(), value.xcxId)
    }
    // The map comparison is structural, so any empty map is treated as the default and omitted.
    if (output.shouldEncodeElementDefault(descriptor, 5) || value.parameters != emptyMap<String, Value>()) {
      output.encodeSerializableElement(descriptor, 5, parametersSerializer, value.parameters)
    }
    output.endStructure(descriptor)
  }
}
