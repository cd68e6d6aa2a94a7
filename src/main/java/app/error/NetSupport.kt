/*
 * Declares an abstract channel-like base with read/write counters, buffer-list I/O, metadata
 * decoding, numeric writes and packet sending, plus a companion of shared static helpers. The
 * precondition helpers throw IllegalArgumentException, IllegalStateException,
 * IndexOutOfBoundsException or NullPointerException, formatting messages with Guava's
 * Strings.lenientFormat. The companion also merges query parameters into URLs, reads TLS records
 * from a ktor ByteReadChannel, looks up doubles leniently in maps, and runs collected suspend
 * actions while gathering their failures. decodeBuffer validates its buffer and then hands it to
 * decodeBufferArray, so subclasses implement only the array form.
 */
package app.error

import android.os.Build
import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.MetadataInputBuffer
import app.media.CancellationAdapter
import app.media.SuspendWorker
import app.net.QueryParameter
import app.player.PlayerController
import app.rtc2.BooleanMessage
import com.google.common.base.Strings
import io.ktor.network.tls.TLSException
import io.ktor.network.tls.TLSRecordType
import io.ktor.network.tls.TLSVersion
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readByte
import io.ktor.utils.io.readPacket
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import kotlin.math.abs

abstract class NetSupport {
    abstract fun getReadCount(): Long

    abstract fun getWriteCount(): Long

    abstract fun isClosed(): Boolean

    abstract fun clearBuffer()

    abstract fun release()

    abstract fun flush()

    abstract fun readBufferList(list: ArrayList<*>): Int

    abstract fun writeBufferList(list: ArrayList<*>): Int

    /**
     * Requires buffer.data to be non-null (the !! throws NullPointerException), positioned at 0,
     * array-backed and with array offset 0, else IllegalArgumentException; only then is the same
     * ByteBuffer passed to decodeBufferArray, which can index the backing array from 0.
     */
    open fun decodeBuffer(buffer: MetadataInputBuffer): Metadata? {
        val data = buffer.data!!
        checkArgument(data.position() == 0 && data.hasArray() && data.arrayOffset() == 0)
        return decodeBufferArray(buffer, data)
    }

    abstract fun decodeBufferArray(buffer: MetadataInputBuffer, byteBuffer: ByteBuffer): Metadata?

    abstract fun writeBytes(byteBuffer: ByteArray): Int

    abstract fun skipBytes(count: Long)

    abstract fun writeDouble(value: Double)

    abstract fun writeFloatValue(value: Double)

    abstract fun writeDoublePair(first: Double, second: Double)

    @Throws(IOException::class)
    abstract fun sendPacket(
        code: Int,
        label: String,
        first: Int,
        second: Int,
        third: Int,
        controller: PlayerController,
    )

    abstract fun discardBuffer()

    companion object {
        @JvmStatic
        fun checkNotNullRef(ref: Any?) {
            ref!!
        }

        @JvmStatic
        fun checkStateMessage(value: Boolean, message: String?) {
            // A null message still throws, with the text "null" from toString().
            if (!value) throw IllegalStateException(message.toString())
        }

        @JvmStatic
        fun checkNotNullWithMessage(value: Any?, message: String?): Unit = value
            ?.let {}
            ?: throw NullPointerException(message.toString())

        @JvmStatic
        fun checkArgumentMessage(value: Boolean, message: String?) {
            if (!value) throw IllegalArgumentException(message.toString())
        }

        @JvmStatic
        fun checkStateWithValue(arg: Any?, template: String?, value: Boolean) {
            if (!value) throw IllegalStateException(Strings.lenientFormat(template, arg))
        }

        @JvmStatic
        fun checkIndex(index: Int, size: Int): Unit = if (index in 0..size) {} else {
            throw IndexOutOfBoundsException(outOfBoundsMessage(index, size, "index"))
        }

        // Valid when 0 <= start <= end <= size. The message reports the first failing rule: start
        // out of range, then end out of range, else order; start 2, end 1, size 5 gives "end index
        // (1) must not be less than start index (2)".
        @JvmStatic
        fun checkFromToIndex(start: Int, end: Int, size: Int) = if (start < 0 || end < start || end > size) {
            throw IndexOutOfBoundsException(
                when {
                    start !in 0..size -> outOfBoundsMessage(start, size, "start index")
                    end !in 0..size -> outOfBoundsMessage(end, size, "end index")
                    else -> Strings.lenientFormat(
                        "end index (%s) must not be less than start index (%s)",
                        end,
                        start
                    )
                }
            )
        } else {
        }

        @JvmStatic
        fun checkFromToIndexMessage(startIndex: Int, endIndex: Int, size: Int) {
            // Bounds are checked before order, so (-1, 2, 5) raises IndexOutOfBoundsException
            // while (3, 2, 5) passes this check and raises IllegalArgumentException below.
            if (startIndex < 0 || endIndex > size) {
                throw IndexOutOfBoundsException(
                    "fromIndex: $startIndex, toIndex: $endIndex, size: $size"
                )
            }
            if (startIndex <= endIndex) return
            throw IllegalArgumentException("fromIndex: $startIndex > toIndex: $endIndex")
        }

        @JvmStatic
        fun outOfBoundsMessage(index: Int, size: Int, desc: String): String = if (index < 0) {
            Strings.lenientFormat("%s (%s) must not be negative", desc, index)
        } else if (size < 0) {
            throw IllegalArgumentException(
                "negative size: $size"
            )
        } else {
            Strings.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size)
        }

        @JvmStatic
        fun checkState(expression: Boolean) {
            if (!expression) throw IllegalStateException()
        }

        @JvmStatic
        fun checkArgumentWithInt(value: Int, template: String?, condition: Boolean) {
            if (!condition) throw IllegalArgumentException(Strings.lenientFormat(template, value))
        }

        @JvmStatic
        fun compareNullable(a: Comparable<Any?>?, b: Comparable<Any?>?): Int = when {
            // Identity is tested first, so two nulls compare as 0; null sorts before any non-null
            // value.
            a === b -> 0
            a == null -> -1
            b == null -> 1
            else -> a.compareTo(b)
        }

        @JvmStatic
        fun checkArgumentWithLongs(
            condition: Boolean,
            format: String?,
            arg1: Long,
            arg2: Long,
        ) = if (!condition) {
            throw IllegalArgumentException(Strings.lenientFormat(format, arg1, arg2))
        } else {
        }

        @JvmStatic
        fun checkArgumentWithValues(
            condition: Boolean,
            format: String?,
            arg1: Any?,
            arg2: Comparable<*>?,
        ) = if (!condition) {
            throw IllegalArgumentException(Strings.lenientFormat(format, arg1, arg2))
        } else {
        }

        @JvmStatic
        fun checkArgument(value: Boolean) {
            if (!value) throw IllegalArgumentException()
        }

        @JvmStatic
        fun checkArgumentWithLong(value: Long, format: String?, condition: Boolean) {
            if (!condition) throw IllegalArgumentException(Strings.lenientFormat(format, value))
        }

        @JvmStatic
        fun checkArgumentWithValue(arg: Any?, format: String?, condition: Boolean) {
            if (!condition) throw IllegalArgumentException(Strings.lenientFormat(format, arg))
        }

        @JvmStatic
        fun checkArgumentWithInts(format: String?, arg1: Int, arg2: Int, condition: Boolean) {
            if (!condition) throw IllegalArgumentException(Strings.lenientFormat(format, arg1, arg2))
        }

        @JvmStatic
        fun checkStartEndIndex(startIndex: Int, endIndex: Int, size: Int) {
            // Same rules as checkFromToIndexMessage with different wording: bounds failures give
            // IndexOutOfBoundsException, then start > end gives IllegalArgumentException.
            if (startIndex < 0 || endIndex > size) {
                throw IndexOutOfBoundsException(
                    "startIndex: $startIndex, endIndex: $endIndex, size: $size"
                )
            }
            if (startIndex > endIndex) {
                throw IllegalArgumentException("startIndex: $startIndex > endIndex: $endIndex")
            }
        }

        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            // Valid range is 0 until size, excluding size itself.
            if (index >= 0 && index < size) {
                return
            }
            val message = if (index >= 0) {
                if (size < 0) {
                    throw IllegalArgumentException("negative size: $size")
                }
                Strings.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                // A negative index is reported without checking whether size is negative.
                Strings.lenientFormat("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        @JvmStatic
        fun hasHighBit(i: Int): Boolean = (i and 0x8000) != 0

        // Some flag combinations are only accepted on newer platform versions.
        @JvmStatic
        fun isSdkCompatible(i: Int): Boolean = when (i) {
            // For 32768 and 32783 both tests mean API level 30 or higher; 33023, 15, 255 and 0
            // pass on any level, and every other value fails.
            32768 -> Build.VERSION.SDK_INT >= 30
            32783 -> Build.VERSION.SDK_INT > 29
            33023, 15, 255 -> true
            else -> i == 0
        }

        @JvmStatic
        fun addQueryParams(url: String, params: Map<String, Any?>): String {
            // With no parameters the URL is returned unchanged, existing query included.
            if (params.isEmpty()) return url

            val uri = runCatching { URI(url) }.getOrNull()
            // A parseable URI with scheme and authority is rebuilt from its raw parts, keeping its
            // existing percent-encoding; anything else goes through the plain string split below.
            if (uri?.scheme != null && uri.rawAuthority != null) {
                val mergedQuery = mergeQueryParams(uri.rawQuery.orEmpty(), params)
                return buildString {
                    append(uri.scheme).append("://").append(uri.rawAuthority).append(uri.rawPath)
                    val fragment = uri.rawFragment
                        ?.let { "#$it" }
                        .orEmpty()
                    append(
                        when {
                            mergedQuery.isEmpty() -> fragment
                            else -> "?$mergedQuery$fragment"
                        }
                    )
                }
            }

            // The fragment is cut off at the first '#' before the query is searched, so a '?'
            // inside the fragment is not taken as a query. For "a/b?x=1#f?g": urlWithoutQuery
            // "a/b", existing query "x=1", fragment "#f?g".
            val fragmentIndex = url.indexOf('#')
            val baseUrl = url.substring(0, if (fragmentIndex >= 0) fragmentIndex else url.length)
            val fragment = fragmentIndex.takeIf { it >= 0 }
                ?.let { url.substring(it) }
                .orEmpty()
            val queryStart = baseUrl.indexOf('?')
            val urlWithoutQuery = baseUrl.substring(0, if (queryStart >= 0) queryStart else baseUrl.length)
            val existingQuery = if (queryStart >= 0) baseUrl.substring(queryStart + 1) else ""
            val mergedQuery = mergeQueryParams(existingQuery, params)

            return if (mergedQuery.isBlank()) urlWithoutQuery + fragment else "$urlWithoutQuery?$mergedQuery$fragment"
        }

        @JvmStatic
        fun mergeQueryParams(existingQuery: String, additionalParams: Map<String, Any?>): String {
            // With no existing query, only the new pairs are emitted, in the map's iteration
            // order; a null value becomes the text "null".
            if (existingQuery.isBlank()) {
                return additionalParams.entries.joinToString("&") { (key, value) ->
                    "${key.encodeQueryComponent()}=${value.toString().encodeQueryComponent()}"
                }
            }

            // New keys are decoded so they compare with decoded existing names; a key with
            // malformed escapes, which makes URLDecoder throw, is kept as written.
            val newKeys = additionalParams.keys
                .mapTo(mutableSetOf()) { runCatching { URLDecoder.decode(it, StandardCharsets.UTF_8.toString()) }.getOrDefault(it) }

            val existingParams: List<QueryParameter> = if (existingQuery.isBlank()) {
                emptyList()
            } else {
                // Empty segments and segments with a blank name are dropped; a segment without '='
                // is treated as a bare name. The raw segment is kept so preserved pairs are
                // re-emitted exactly as they came.
                existingQuery.split("&")
                    .mapNotNull { parameter ->
                        if (parameter.isBlank()) return@mapNotNull null

                        val separatorIndex = parameter.indexOf('=')
                        val key = if (separatorIndex >= 0) parameter.substring(0, separatorIndex) else parameter
                        if (key.isBlank()) return@mapNotNull null

                        QueryParameter(key.decodeQueryComponent(), parameter)
                    }
            }

            // Existing parameters overridden by a new key are dropped.
            val preservedQuery = existingParams.filterNot { it.name in newKeys }

            // Preserved pairs come first, then the new ones, and blank parts are dropped so no
            // stray '&' appears. Existing "a=1&b=2&&=3" with {b: 9} gives "a=1&b=9".
            return listOf(
                preservedQuery.joinToString("&") { it.raw },
                additionalParams.entries.joinToString("&") { (key, value) ->
                    "${key.encodeQueryComponent()}=${value.toString().encodeQueryComponent()}"
                },
            ).filterNot { it.isBlank() }.joinToString("&")
        }

        // Falls back to the raw string when the text has malformed percent escapes.
        private fun String.decodeQueryComponent(): String = runCatching {
            URLDecoder.decode(this, StandardCharsets.UTF_8.toString())
        }.getOrDefault(this)

        private fun String.encodeQueryComponent(): String =
            URLEncoder.encode(this, StandardCharsets.UTF_8.toString())

        @JvmStatic
        suspend fun ByteReadChannel.readUnsignedShort(): Int {
            // Two bytes, read big-endian into 0..65535; 0x01 then 0x02 gives 258.
            val high = readByte().toInt() and 0xff
            val low = readByte().toInt() and 0xff
            return (high shl 8) + low
        }

        /**
         * Reads one TLS record: a type byte, the version, a two-byte length and the body.
         */
        @JvmStatic
        suspend fun ByteReadChannel.readTlsRecord(): BooleanMessage {
            // Reads fields in wire order: the type byte, the two-byte version, then the two-byte
            // length; the body is read last.
            val code = readByte().toInt() and 0xff
            val type = TLSRecordType.byCode(code)
            val version = readTlsRecordType()
            val length = readUnsignedShort() and 0xffff
            // An oversized length is rejected before the body is read, so a bad header never
            // starts a large read.
            if (length > 18432) {
                throw TLSException("Illegal TLS frame size: $length", null)
            }
            // Suspends until exactly length bytes have arrived.
            val packet = readPacket(length)
            return BooleanMessage(type, version, packet)
        }

        @JvmStatic
        suspend fun ByteReadChannel.readTlsRecordType(): TLSVersion =
            TLSVersion.byCode(readUnsignedShort() and 0xffff)

        @JvmStatic
        fun getDoubleOr(key: String, map: Map<*, *>, defaultValue: Double): Double = map[key]
            .let { it as? Number }
            ?.toDouble()
            ?.takeIf { abs(it) <= Double.MAX_VALUE }
            ?: defaultValue

        /**
         * Runs the update, then invokes every collected action; the first failure is
         * rethrown with the later ones attached as suppressed.
         */
        @JvmStatic
        suspend fun List<*>.invokeAllCollectingErrors(worker: SuspendWorker) {
            val actions = ArrayList<suspend () -> Unit>()
            // The fresh actions list goes to the adapter, and whatever the update adds to it runs
            // afterwards in list order; if update throws, no action runs.
            worker.update(CancellationAdapter(this, actions, null))
            var capturedError: Throwable? = null
            // Every action runs even after an earlier one fails; the first error is kept, later
            // ones are attached to it as suppressed, and it is thrown once the loop ends.
            actions.forEach { action ->
                try {
                    action()
                } catch (error: Throwable) {
                    val first = capturedError
                    if (first == null) {
                        capturedError = error
                    } else {
                        first.addSuppressed(error)
                    }
                }
            }
            capturedError?.let { throw it }
        }
    }
}
