/*
 * Abstract base for method-call handlers that carry SQL. Subclasses supply the method name,
 * argument lookup and a result handler; this class forwards success and error to that handler and
 * builds a statement from the "sql" and "arguments" arguments. Its companion holds standalone
 * helpers: deep equality and hashing by content for arrays, lists and maps, parcel and bundle
 * reading, SDP media detection, enum-to-text mapping and a sign-in bundle builder.
 */
package render

import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.rtc3.SevenFieldRecord
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import java.io.Closeable
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import operation.MethodCallHandler
import app.rtc4.VideoOffReason
import app.rtc4.VideoSource2
import sql.SqlStatement

/**
 * Subclasses must answer getArgument for the keys this class reads: "sql", "arguments" and
 * "noResult".
 */
internal abstract class SqlCallHandler(
    // Selects the string form produced by toString()
    val typeId: Int
) : MethodCallHandler {
    abstract val hasResult: Boolean
    abstract val method: String
    /**
     * True only when the "noResult" argument is the Boolean true; a missing, null or other value
     * gives false.
     */
    open val isNoResult: Boolean get() = getArgument("noResult") == true
    abstract val resultHandler: MethodCallHandler

    abstract fun getArgument(key: String): Any?

    override fun success(results: Any?) = resultHandler.success(results)
    override fun error(errorCode: Any?, errorMessage: String?) = resultHandler.error(errorCode, errorMessage)

    /**
     * The casts throw ClassCastException when "sql" is not a String or "arguments" is not a List;
     * missing keys pass through as null.
     */
    open fun buildSqlStatement(): SqlStatement = SqlStatement(
        sql = getArgument("sql") as String?,
        arguments = getArgument("arguments") as List<*>?,
    )

    /**
     * Only typeId 5 gets the SQL form, e.g. method "query", sql "SELECT ?" and arguments [1] give
     * "query SELECT ? [1]", and a missing sql prints as "null". Other ids fall back to the default
     * Object string.
     */
    override fun toString(): String = when (typeId) {
        5 -> method + " " + (getArgument("sql") as String?) + " " + (getArgument("arguments") as List<*>?)
        else -> super.toString()
    }

    companion object {
        /**
         * A non-null transform wins over every other rule; null goes through the CharSequence
         * overload, which appends the text "null", and a Char is appended as a character rather
         * than through toString.
         */
        @JvmStatic
        fun appendElement(builder: StringBuilder, element: Any?, transform: ((Any?) -> CharSequence)?) {
            if (transform != null) {
                builder.append(transform(element))
                return
            }
            if (element == null || element is CharSequence) {
                builder.append(element as CharSequence?)
                return
            }
            if (element is Char) {
                builder.append(element)
                return
            }
            builder.append(element.toString())
        }

        /**
         * Closes the stream if it is non-null, swallowing only IOException; other exceptions from
         * close still propagate.
         */
        @JvmStatic
        fun closeQuietly(stream: Closeable?) {
            if (stream != null) {
                try {
                    stream.close()
                } catch (e: IOException) {
                    // ignored
                }
            }
        }

        /**
         * Builds a Timeout bound to this scope, passing the wall clock in milliseconds as its time
         * source.
         */
        @JvmStatic
        fun CoroutineScope.createTimeout(name: String, timeoutMs: Long, onTimeout: suspend () -> Unit): Timeout {
            val clock = { System.currentTimeMillis() }
            return Timeout(name, timeoutMs, clock, this, onTimeout)
        }

        /**
         * Compares by content: primitive arrays element by element, object arrays, lists and maps
         * recursively, and doubles and floats through doubleEquals and floatEquals. Values of
         * different container kinds, such as an IntArray and a LongArray, reach the final == and
         * are equal only when it says so.
         */
        @JvmStatic
        fun deepEquals(a: Any?, b: Any?): Boolean {
            if (a === b) return true
            if (a == null || b == null) return false
            if (a is ByteArray && b is ByteArray) return a.contentEquals(b)
            if (a is IntArray && b is IntArray) return a.contentEquals(b)
            if (a is LongArray && b is LongArray) return a.contentEquals(b)
            // Double and float arrays are walked by hand so each pair follows the NaN rule, e.g.
            // [NaN] equals [NaN] here.
            if (a is DoubleArray && b is DoubleArray) {
                if (a.size != b.size) return false
                for (i in a.indices) {
                    if (!doubleEquals(a[i], b[i])) return false
                }
                return true
            }
            if (a is FloatArray && b is FloatArray) {
                if (a.size != b.size) return false
                for (i in a.indices) {
                    if (!floatEquals(a[i], b[i])) return false
                }
                return true
            }
            if (a is Array<*> && b is Array<*>) {
                if (a.size != b.size) return false
                for (i in a.indices) {
                    if (!deepEquals(a[i], b[i])) return false
                }
                return true
            }
            // Lists need equal size and pairwise deep equality in iteration order, so [1, 2] and
            // [2, 1] differ.
            if (a is List<*> && b is List<*>) {
                if (a.size != b.size) return false
                val first = a.iterator()
                val second = b.iterator()
                while (first.hasNext() && second.hasNext()) {
                    if (!deepEquals(first.next(), second.next())) return false
                }
                return true
            }
            // Each entry of a scans all of b's entries, which is quadratic in size but lets keys
            // such as arrays match by content.
            if (a is Map<*, *> && b is Map<*, *>) {
                if (a.size != b.size) return false
                for (entry in a.entries) {
                    val key = entry.key
                    // Keys are matched by deep equality, not by hashing
                    val other = b.entries.firstOrNull { deepEquals(key, it.key) } ?: return false
                    if (!deepEquals(entry.value, other.value)) return false
                }
                return true
            }
            // Boxed Double and Float values follow the same zero and NaN rules as their arrays.
            if (a is Double && b is Double) {
                return doubleEquals((a as Number).toDouble(), (b as Number).toDouble())
            }
            if (a is Float && b is Float) {
                return floatEquals((a as Number).toFloat(), (b as Number).toFloat())
            }
            return a == b
        }

        /**
         * Mirrors deepEquals: content-based for arrays and lists, order-independent for maps, and
         * -0.0 folded to 0.0 so that values comparing equal there hash alike.
         */
        @JvmStatic
        fun deepHashCode(value: Any?): Int {
            if (value == null) return 0
            if (value is ByteArray) return value.contentHashCode()
            if (value is IntArray) return value.contentHashCode()
            if (value is LongArray) return value.contentHashCode()
            if (value is DoubleArray) {
                var result = 1
                for (element in value) {
                    // -0.0 hashes like 0.0
                    val bits = (if (element == 0.0) 0.0 else element).toBits()
                    // Folds the 64 bits into an Int; e.g. [-0.0] gives 1*31 + 0 = 31, the same as
                    // [0.0].
                    result = result * 31 + (bits xor (bits ushr 32)).toInt()
                }
                return result
            }
            if (value is FloatArray) {
                var result = 1
                for (element in value) {
                    // -0.0f hashes like 0.0f
                    result = result * 31 + (if (element == 0.0f) 0.0f else element).toBits()
                }
                return result
            }
            if (value is Array<*>) {
                var result = 1
                for (element in value) {
                    result = result * 31 + deepHashCode(element)
                }
                return result
            }
            if (value is List<*>) {
                var result = 1
                for (element in value) {
                    result = result * 31 + deepHashCode(element)
                }
                return result
            }
            if (value is Map<*, *>) {
                // Summing per-entry hashes means entry order does not change the result.
                var result = 0
                for (entry in value.entries) {
                    result += deepHashCode(entry.value) xor (deepHashCode(entry.key) * 31)
                }
                return result
            }
            if (value is Double) {
                val doubleValue = (value as Number).toDouble()
                val bits = (if (doubleValue != 0.0) doubleValue else 0.0).toBits()
                return (bits xor (bits ushr 32)).toInt()
            }
            if (value is Float) {
                val floatValue = (value as Number).toFloat()
                return (if (floatValue != 0.0f) floatValue else 0.0f).toBits()
            }
            return value.hashCode()
        }

        /**
         * The data position is rewound to 0 after unmarshall so the creator reads from the start,
         * and the parcel is recycled even when the creator throws. A creator that produces
         * something other than a SafeParcelable fails the cast.
         */
        @JvmStatic
        fun deserializeFromBytes(bytes: ByteArray, creator: Parcelable.Creator<*>): SafeParcelable? {
            Preconditions.checkNotNull(creator)
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                return creator.createFromParcel(parcel) as SafeParcelable?
            } finally {
                parcel.recycle()
            }
        }

        /**
         * Equal by value, with NaN equal to NaN, which plain == on doubles rejects.
         */
        @JvmStatic
        fun doubleEquals(a: Double, b: Double): Boolean =
            (if (a == 0.0) 0.0 else a) == (if (b != 0.0) b else 0.0) || (a.isNaN() && b.isNaN())

        /** Reads the active "m=" lines of an SDP and tells which media it carries. */
        @JvmStatic
        fun parseMediaKind(sdp: String): SevenFieldRecord {
            var hasAudio = false
            var hasVideo = false
            for (line in sdp.lineSequence()) {
                val trimmed = line.trim()
                if (trimmed.startsWith("m=")) {
                    val rest = trimmed.substring(2)
                    // At most 3 parts keeps the format list together, e.g. "audio 9
                    // UDP/TLS/RTP/SAVPF 111" gives kind "audio", port "9" and the rest; kind
                    // matching ignores case.
                    val parts = Regex("\\s+").split(rest, 3)
                    // a port of 0 marks a disabled media section
                    if (parts.size >= 2 && parts[1] != "0") {
                        val kind = parts[0].lowercase()
                        if (kind == "audio") {
                            hasAudio = true
                            continue
                        }
                        if (kind == "video") {
                            hasVideo = true
                        }
                    }
                }
            }
            // An SDP with no active audio or video section yields NONE.
            if (hasAudio && hasVideo) {
                return SevenFieldRecord.AUDIO_VIDEO
            }
            if (hasVideo) {
                return SevenFieldRecord.VIDEO_ONLY
            }
            if (hasAudio) {
                return SevenFieldRecord.AUDIO_ONLY
            }
            return SevenFieldRecord.NONE
        }

        /**
         * Float counterpart of doubleEquals with the same zero and NaN handling.
         */
        @JvmStatic
        fun floatEquals(a: Float, b: Float): Boolean =
            (if (a == 0.0f) 0.0f else a) == (if (b != 0.0f) b else 0.0f) || (a.isNaN() && b.isNaN())

        /**
         * On API 34 and above uses the typed Bundle getter; below that it reads the raw Parcelable
         * and returns it only if it is an instance of clazz, so a missing key or a value of
         * another type gives null.
         */
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        @JvmStatic
        fun <T> getParcelable(bundle: Bundle, key: String?, clazz: Class<T>): T? {
            if (Build.VERSION.SDK_INT >= 34) {
                return bundle.getParcelable(key, clazz)
            }
            val parcelable = bundle.getParcelable<Parcelable>(key)
            if (clazz.isInstance(parcelable)) {
                return parcelable as T
            }
            return null
        }

        /**
         * Null, non-String or blank input maps to USER; known names match after trimming and
         * lowercasing, e.g. " Background " gives BACKGROUND, and any other text falls back to
         * UNAVAILABLE.
         */
        @JvmStatic
        fun parseVideoOffReason(value: Any?): VideoOffReason {
            if (value is String && !value.isBlank()) {
                return when (value.trim().lowercase()) {
                    "user" -> VideoOffReason.USER
                    "unavailable" -> VideoOffReason.UNAVAILABLE
                    "background" -> VideoOffReason.BACKGROUND
                    else -> VideoOffReason.UNAVAILABLE
                }
            }
            return VideoOffReason.USER
        }

        /**
         * Maps by declaration position, not by constant name, so reordering the VideoOffReason
         * constants changes the text returned.
         */
        @JvmStatic
        fun videoOffReasonName(reason: VideoOffReason): String = when (reason.ordinal) {
            0 -> "user"
            1 -> "background"
            2 -> "unavailable"
            else -> throw NoWhenBranchMatchedException()
        }

        /**
         * Also keyed on declaration position; positions 0 and 2 both yield "camera", and any
         * position past 2 throws.
         */
        @JvmStatic
        fun VideoSource2.sourceName(): String = when (ordinal) {
            0 -> "camera"
            1 -> "screen"
            2 -> "camera"
            else -> throw NoWhenBranchMatchedException()
        }

        /**
         * Packs sign-in options under the Google ID library's bundle keys, with auto-select always
         * on and the token subtype fixed; null arguments are stored as null values.
         */
        @JvmStatic
        fun buildSignInWithGoogleBundle(serverClientId: String?, hostedDomainFilter: String?, nonce: String?): Bundle {
            val bundle = Bundle()
            bundle.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID", serverClientId)
            bundle.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE", nonce)
            bundle.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER", hostedDomainFilter)
            bundle.putBoolean("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED", true)
            bundle.putString(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE",
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"
            )
            return bundle
        }
    }
}
