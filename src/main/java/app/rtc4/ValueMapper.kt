/*
 * Serves as many small lambdas in one Function1, with switching selecting each behavior. The
 * branches log external-video warnings, format AudioDeviceInfo values and bytes as strings, and
 * filter and read RTCStats entries. Others build the JsonElement class descriptor, format a JSON
 * object entry, or test and pass through values. Each branch casts its argument to the type it
 * expects, so passing the wrong type throws ClassCastException. Unknown codes return the argument
 * unchanged.
 */
package app.rtc4

import android.media.AudioDeviceInfo
import app.rtc3.WhipHelper
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CompletableFuture
import org.webrtc.RTCStats
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import app.audio3.AudioChannelPlugin
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import app.webrtc.capture.ExternalVideoWarning
import app.webrtc.capture.SourceIdentity

class ValueMapper(val switching: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        when (switching) {
            0 -> {
                val warning = value as ExternalVideoWarning
                // The when over the enum is exhaustive, so adding a warning constant will not
                // compile until it gets a message here.
                val fk = when (warning) {
                    ExternalVideoWarning.EXTERNAL_WITH_VIDEO_DISABLED ->
                        "External video selected while local video is disabled; frames may preview but will not publish"
                    ExternalVideoWarning.PUSH_WITHOUT_EXTERNAL_SOURCE ->
                        "External frame rejected: call setExternalVideoSource(true) before pushing"
                }
                WhipHelper.logInfo("RtcExternalVideo", fk)
                return Unit
            }
            1 -> {
                val node1 = value as Result<*>
                return Unit
            }
            2 -> {
                // For a device of type 8 named Buds, this yields "type=8(Buds)".
                return "type=${(value as AudioDeviceInfo).getType()}(${(value as AudioDeviceInfo).getProductName()})"
            }
            3 -> {
                // Yields "type#id", such as "8#12"; the id distinguishes two devices of the same
                // type.
                return "${(value as AudioDeviceInfo).getType()}#${(value as AudioDeviceInfo).getId()}"
            }
            4 -> {
                return "type=${(value as AudioDeviceInfo).getType()}(${(value as AudioDeviceInfo).getProductName()})"
            }
            5 -> {
                val i: Int = value as Int
                // Integer.MIN_VALUE acts as the no-value marker and clears volumeStream to null;
                // any other int is stored as is.
                AudioChannelPlugin.volumeStream = if (i != Integer.MIN_VALUE) i else null
                return Unit
            }
            6 -> {
                return "${(value as AudioDeviceInfo).getType()}#${(value as AudioDeviceInfo).getId()}(${(value as AudioDeviceInfo).getProductName()})"
            }
            7 -> {
                return "${(value as AudioDeviceInfo).getType()}#${(value as AudioDeviceInfo).getId()}"
            }
            8 -> {
                // Gives two lowercase hex digits per byte; a negative byte such as -1 formats as
                // "ff".
                return "%02x".format((value as Byte))
            }
            9 -> {
                // null becomes an empty string rather than "null".
                return value?.toString() ?: ""
            }
            10 -> {
                // Registers one named element per JsonElement kind, with JsonLiteral described as
                // a plain string primitive.
                val builder: ClassSerialDescriptorBuilder = value as ClassSerialDescriptorBuilder
                builder.element("JsonPrimitive", JsonPrimitive.serializer().descriptor)
                builder.element("JsonNull", JsonNull.serializer().descriptor)
                builder.element("JsonLiteral", PrimitiveSerialDescriptor("kotlinx.serialization.json.JsonLiteral", PrimitiveKind.STRING))
                builder.element("JsonObject", JsonObject.serializer().descriptor)
                builder.element("JsonArray", JsonArray.serializer().descriptor)
                return Unit
            }
            11 -> {
                // The key is wrapped in JsonPrimitive so it is printed quoted; key a with value 1
                // gives "a":1.
                val key: String = (value as Map.Entry<*, *>).key as String
                val element: JsonElement = (value as Map.Entry<*, *>).value as JsonElement
                val builder = StringBuilder()
                builder.append(JsonPrimitive(key))
                return builder.append(':').append(element).toString()
            }
            12 -> {
                // The cast only checks that the argument is Unit; the branch always returns true.
                value as Unit
                return true
            }
            13 -> {
                value as Unit
                return Unit
            }
            14 -> {
                return value as CompletableFuture<*>
            }
            15 -> {
                // Codes 15 and 18 keep the transport stats entry, 16 and 19 read its selected
                // candidate pair id (null if absent or not a string), and 17 and 20 keep only
                // non-blank ids.
                return (value as RTCStats).type == "transport"
            }
            16 -> {
                return (value as RTCStats).members["selectedCandidatePairId"] as? String
            }
            17 -> {
                return !(value as String).isBlank()
            }
            18 -> {
                return (value as RTCStats).type == "transport"
            }
            19 -> {
                return (value as RTCStats).members["selectedCandidatePairId"] as? String
            }
            20 -> {
                return !(value as String).isBlank()
            }
            21 -> {
                return value as SourceIdentity
            }
            22 -> {
                return value == null
            }
            else -> {
                return value
            }
        }
    }
}
