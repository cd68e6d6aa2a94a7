/*
 * Encodes the platform channel's message objects by writing a tag byte followed by the object's
 * fields as a plain list, and decodes them by matching the tag and rebuilding the object from that
 * list. Field order in each list is the contract between writeValue and readValueOfType, so a
 * change on one side must be made on the other. Values of any other type fall through to the
 * standard encoding.
 */
package codec

import io.flutter.plugin.common.StandardMessageCodec
import java.nio.ByteBuffer

/**
 * [StandardMessageCodec] for the custom message types exchanged over the
 * platform channel, tagged 128-136.
 */
object ApiMessageCodec : StandardMessageCodec() {
    /**
     * The type arrives as a signed Byte, so tag 128 is matched as -128 and 136 as -120. A payload
     * that is not a list yields null, and a list with wrong element types throws
     * ClassCastException from the casts.
     */
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            (-128).toByte() -> {
                val list = readValue(buffer) as? List<Any?> ?: return null
                // The value may arrive as an Int when it fits into 32 bits.
                val value = list[0].let { if (it is Int) it.toLong() else it as Long }
                Logger2(value)
            }
            (-127).toByte() -> CallTask.fromList(readValue(buffer) as? List<Any?> ?: return null)
            (-126).toByte() -> FileThumbnailRequest.fromList(readValue(buffer) as? List<Any?> ?: return null)
            (-125).toByte() -> {
                val list = readValue(buffer) as? List<Any?> ?: return null
                BooleanMessage(list[0] as Boolean)
            }
            (-124).toByte() -> {
                val list = readValue(buffer) as? List<Any?> ?: return null
                val requestRaw = list[0] as Int
                // An unknown raw value makes firstOrNull return null and the !! throw, so the
                // whole read fails.
                val requestKind = RequestKind.values().firstOrNull { it.raw == requestRaw }!!
                val lensRaw = list[1] as Int
                val lensKind = LensKind.values().firstOrNull { it.raw == lensRaw }!!
                LensRequestMessage(requestKind, lensKind, list[2] as String?)
            }
            (-123).toByte() -> {
                val list = readValue(buffer) as? List<Any?> ?: return null
                val lensRaw = list[0] as Int
                val lensKind = LensKind.values().firstOrNull { it.raw == lensRaw }!!
                CameraStateMessage(
                    lensKind,
                    list[1] as String,
                    list[2] as Double,
                    list[3] as Boolean,
                    list[4] as String
                )
            }
            (-122).toByte() -> {
                val list = readValue(buffer) as? List<Any?> ?: return null
                FourFieldRecord(list[0] as Double, list[1] as Double)
            }
            (-121).toByte() -> {
                val list = readValue(buffer) as? List<Any?> ?: return null
                DoublePairRecord(list[0] as Double, list[1] as Double)
            }
            (-120).toByte() -> {
                val list = readValue(buffer) as? List<Any?> ?: return null
                val enabled = list[0] as Boolean
                // Unlike the lens enums above, an unknown mode value becomes null here instead of
                // throwing.
                val mode = (list[1] as Int?)?.let { raw -> QoeMode.values().firstOrNull { it.raw == raw } }
                // The nested task and request arrive as bare lists, not tagged values, so they are
                // rebuilt directly with fromList.
                val task = (list[2] as List<Any?>?)?.let { CallTask.fromList(it) }
                val request = (list[3] as List<Any?>?)?.let { FileThumbnailRequest.fromList(it) }
                QoeSettings(enabled, mode, task, request)
            }
            else -> super.readValueOfType(type, buffer)
        }
    }

    /**
     * stream.write(Int) keeps only the low byte, so 128 goes out as 0x80 and is read back as -128.
     * The field list is then passed to writeValue again, which hands it to the standard list
     * encoding, and each element recurses the same way.
     */
    override fun writeValue(stream: java.io.ByteArrayOutputStream, value: Any?) {
        when (value) {
            is Logger2 -> {
                stream.write(128)
                writeValue(stream, listOf(value.value))
            }
            is CallTask -> {
                stream.write(129)
                writeValue(stream, listOf(value.id, value.kind?.raw))
            }
            is FileThumbnailRequest -> {
                stream.write(130)
                writeValue(stream, value.toList())
            }
            is BooleanMessage -> {
                stream.write(131)
                writeValue(stream, listOf(value.value))
            }
            is LensRequestMessage -> {
                stream.write(132)
                // The order is request kind, lens kind, label, matching indices 0 to 2 in the
                // reader.
                writeValue(stream, listOf(value.requestKind.raw, value.lensKind.raw, value.label))
            }
            is CameraStateMessage -> {
                stream.write(133)
                writeValue(
                    stream,
                    listOf(value.lensKind.raw, value.label, value.level, value.enabled, value.details)
                )
            }
            is FourFieldRecord -> {
                stream.write(134)
                writeValue(stream, listOf(value.first, value.second))
            }
            is DoublePairRecord -> {
                stream.write(135)
                writeValue(stream, listOf(value.first, value.second))
            }
            is QoeSettings -> {
                stream.write(136)
                val task = value.task
                writeValue(
                    stream,
                    listOf(
                        value.enabled,
                        value.mode?.raw,
                        if (task != null) listOf(task.id, task.kind?.raw) else null,
                        value.request?.toList()
                    )
                )
            }
            else -> super.writeValue(stream, value)
        }
    }
}
