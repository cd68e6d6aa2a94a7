/*
 * Turns a TextMessage into four indexed elements and back in the plugin-generated serializer
 * style. The indices 0 to 3 in the descriptor, childSerializers, deserialize and serialize must
 * stay aligned. Decoding tracks which elements arrived in a bitmask, and then requires sessionId,
 * timestamp and text. Encoding leaves out sourceHint when it is null, unless the format asks for
 * defaults.
 */
package app.message

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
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
object TextMessageSerializer : GeneratedSerializer<TextMessage> {
  /**
   * The serial name is "text", and only sourceHint is flagged optional.
   */
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("text") {
    element<String>("sessionId")
    element<Long>("timestamp")
    element<String?>("sourceHint", isOptional = true)
    element<String>("text")
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(String.serializer(), Long.serializer(), String.serializer().nullable, String.serializer())
  }

  override fun deserialize(decoder: Decoder): TextMessage {
    val descriptor = descriptor
    val input: CompositeDecoder = decoder.beginStructure(descriptor)
    // Bits set: 1 sessionId, 2 timestamp, 4 sourceHint, 8 text.
    var seen = 0
    var sessionId: String? = null
    var sourceHint: String? = null
    var text: String? = null
    var timestamp = 0L
    var reading = true
    while (reading) {
      // Elements may come in any order, and an unknown index throws SerializationException.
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
          text = input.decodeStringElement(descriptor, 3)
          seen = seen or 8
        }
        else -> throw SerializationException("Unknown element index $index")
      }
    }
    input.endStructure(descriptor)
    // 必填欄位：sessionId、timestamp、text
    if ((seen and 11) != 11) {
      throwMissingFieldException(seen, 11, descriptor)
    }
    // The non-null assertions hold because the bitmask check above passed.
    return TextMessage(sessionId = sessionId!!, timestamp = timestamp, sourceHint = sourceHint, text = text!!)
  }

  override fun serialize(encoder: Encoder, value: TextMessage) {
    val descriptor = descriptor
    val output: CompositeEncoder = encoder.beginStructure(descriptor)
    output.encodeStringElement(descriptor, 0, value.sessionId)
    output.encodeLongElement(descriptor, 1, value.timestamp)
    // A null sourceHint is dropped from the output unless the encoder asks for default values.
    if (output.shouldEncodeElementDefault(descriptor, 2) || value.sourceHint != null) {
      output.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.sourceHint)
    }
    // text is required, so it is always written.
    output.encodeStringElement(descriptor, 3, value.text)
    output.endStructure(descriptor)
  }
}
