package codec

// Message types of ApiMessageCodec (custom tags 128-136). Each travels as the list of its fields.

/** Tag 128. */
data class Logger2(val value: Long)

/** Tag 129: an id with an optional kind. */
data class CallTask(val id: Any?, val kind: RequestKind?) {
    companion object {
        @JvmStatic
        fun fromList(list: List<Any?>): CallTask =
            CallTask(list[0], (list[1] as Int?)?.let { raw -> RequestKind.values().firstOrNull { it.raw == raw } })
    }
}

/** Tag 130; its fields are kept in wire order. */
class FileThumbnailRequest(private val fields: List<Any?>) {
    fun toList(): List<Any?> = fields

    override fun equals(other: Any?): Boolean = other is FileThumbnailRequest && other.fields == fields

    override fun hashCode(): Int = fields.hashCode()

    companion object {
        @JvmStatic
        fun fromList(list: List<Any?>): FileThumbnailRequest = FileThumbnailRequest(ArrayList(list))
    }
}

/** Tag 131. */
data class BooleanMessage(val value: Boolean)

/** Tag 132. */
data class LensRequestMessage(val requestKind: RequestKind, val lensKind: LensKind, val label: String?)

/** Tag 133. */
data class CameraStateMessage(
    val lensKind: LensKind,
    val label: String,
    val level: Double,
    val enabled: Boolean,
    val details: String,
)

/** Tag 134: two doubles. */
data class FourFieldRecord(val first: Double, val second: Double)

/** Tag 135: two doubles, a type of its own on the wire. */
data class DoublePairRecord(val first: Double, val second: Double)

/** Tag 136. */
data class QoeSettings(
    val enabled: Boolean,
    val mode: QoeMode?,
    val task: CallTask?,
    val request: FileThumbnailRequest?,
)

/** Request kinds by wire value; the constants are not known from this tree. */
enum class RequestKind(val raw: Int)

/** Lens kinds by wire value; the constants are not known from this tree. */
enum class LensKind(val raw: Int)

/** QoE modes by wire value; the constants are not known from this tree. */
enum class QoeMode(val raw: Int)
