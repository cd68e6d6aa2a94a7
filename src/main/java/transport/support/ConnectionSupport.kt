/*
 * Implements several callback, policy and session interfaces with stateless bodies and gathers
 * static helpers in its companion object. The interface methods return fresh or passed-through
 * values or do nothing. The helpers build byte strings from hex, UTF-8 text or raw arrays and open
 * GET connections. They also provide map lookups that buildErrorInfo chains together to turn a
 * loosely keyed error map into an InteractiveFailureContext, accepting both camelCase and
 * snake_case spellings. deleteSpannedRange works on an Editable and its InputConnection: it grows
 * a collapsed cursor's range to cover whole EmojiSpans, then deletes inside one batch edit.
 */
package transport.support

import android.content.Context
import android.text.Editable
import android.text.Selection
import bn.j_2
import cache.CacheListener
import com.google.crypto.tink.shaded.protobuf.p1_2
import android.view.inputmethod.InputConnection
import androidx.emoji2.text.EmojiSpan
import com.google.android.gms.dynamite.DynamiteModule
import app.rtc4.InteractiveFailureContext
import handlers.ResultHandler
import app.media2.HttpConnectionWrapper
import app.channel2.LayoutHostApiRef
import policy.ConnectionPolicy
import presence.PresenceListener
import progress.ProgressListener
import session.ByteBatchTask
import session.DispatchHolder
import session.GroupSession
import session.LayerKind
import tasks.Task2
import tasks.TaskResult
import tasks.TaskSink
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

/** Byte string, map and error-info helpers, plus no-op implementations of several callbacks. */
class ConnectionSupport :
    TaskSink,
    CacheListener,
    ConnectionPolicy,
    GroupSession,
    ProgressListener,
    ResultHandler,
    LayoutHostApiRef,
    PresenceListener {

    /**
     * Each call returns a new ByteBatchTask; id and type are ignored.
     */
    override fun createLayer(id: Int, type: Int): LayerKind = ByteBatchTask()

    override fun check(context: Context, name: String, flag: Boolean): Int =
        DynamiteModule.zza(context, name, flag)

    override fun currentTimeMillis(): Long = System.currentTimeMillis()

    override fun check(context: Context, name: String): Int =
        DynamiteModule.getLocalVersion(context, name)

    /**
     * No wrapping: the same Task2 object comes back typed as TaskResult.
     */
    override fun adapt(task: Task2): TaskResult = task

    /**
     * Both this and finish are no-ops, so holders passed in are not retained.
     */
    override fun setDispatchHolder(holder: DispatchHolder) {}

    override fun finish() {}

    companion object {

        @JvmField
        var instance: ConnectionSupport? = null

        /**
         * Pairs go into a LinkedHashMap in argument order, then null values are dropped. A
         * repeated key keeps its first position but its last value, so
         * ("a",1),("b",null),("a",null) yields an empty map.
         */
        @JvmStatic
        fun mergeNonNullEntries(vararg pairs: Pair<String, Any?>): LinkedHashMap<String, Any?> {
            val temp = InteractiveFailureContext.authErrorCodes
            return linkedMapOf(*pairs).filterTo(LinkedHashMap()) { it.value != null }
        }

        @JvmStatic
        fun hexToBytes(hex: String): j_2 {
            // Odd-length input throws IllegalArgumentException carrying the whole string.
            require(hex.length % 2 == 0) { "Unexpected hex string: $hex" }
            val result = ByteArray(hex.length / 2)
            for (i in result.indices) {
                // The value for the first character is shifted left four bits and the second
                // character's value is added to it. Values 7 and 15 give 0x7F, and 15 and 15 give
                // 255, which toByte stores as -1.
                val d1 = cn.b_2.a(hex[i * 2]) shl 4
                val d2 = cn.b_2.a(hex[i * 2 + 1])
                result[i] = (d1 + d2).toByte()
            }
            return j_2(result)
        }

        /**
         * Besides the UTF-8 bytes, the source text is stored on the result's c field after
         * construction.
         */
        @JvmStatic
        fun toByteString(text: String): j_2 =
            j_2(text.toByteArray(Charsets.UTF_8))
                .also { it.c = text }

        @JvmStatic
        @Throws(IOException::class)
        fun openGetConnection(url: String): HttpConnectionWrapper {
            // A malformed URL throws MalformedURLException, and a scheme whose connection is not
            // an HttpURLConnection fails the cast with ClassCastException. connect() opens the
            // connection before returning, so network failures surface here as IOException.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestMethod("GET")
            connection.connect()
            return HttpConnectionWrapper(connection)
        }

        // ==================== Error resolution utilities ====================

        @JvmStatic
        fun getFirstString(map: Map<String, Any?>?, vararg keys: String): String? {
            // Keys are tried in priority order. Values are converted with toString, so a number 42
            // becomes "42". Missing, null or blank values fall through, so {errorCode: " ",
            // error_code: "E1"} returns "E1".
            if (map == null) return null
            for (key in keys) {
                val value = map[key]?.toString()
                if (value != null && !value.isBlank()) return value
            }
            return null
        }

        @JvmStatic
        fun getFirstNumber(map: Map<String, Any?>?, vararg keys: String): Number? {
            // Only values already of type Number count; a numeric string such as "42" is skipped.
            // The Number is returned as is, and callers' toInt truncates 3.9 to 3.
            if (map == null) return null
            for (key in keys) {
                val value = map[key]
                if (value is Number) return value
            }
            return null
        }

        /**
         * Builds an [InteractiveFailureContext] from the first non-blank values found in [map],
         * falling back to the given defaults. Without a transport detail code in [map], one is
         * derived from [message].
         */
        @JvmStatic
        fun buildErrorInfo(
            map: Map<String, Any?>?,
            message: String?,
            fallbackErrorCode: String,
            fallbackPhase: String,
            fallbackScope: String,
            fallbackRequestTag: String?,
        ): InteractiveFailureContext {
            // Codes are upper-cased with Locale.US so letters convert the same under every default
            // locale. The fallback code is used as given, without upper-casing.
            val errorCode = (getFirstString(map, "errorCode", "error_code"))
                ?.uppercase(Locale.US)
                ?: fallbackErrorCode

            // Unlike the other string fields, rootErrorCode has no fallback and stays null when
            // absent; "cause" is accepted as a third alias.
            val rootErrorCode = getFirstString(map, "rootErrorCode", "root_error_code", "cause")
                ?.uppercase(Locale.US)

            val phase = getFirstString(map, "phase", "stage")
                ?.uppercase(Locale.US)
                ?: fallbackPhase

            // An explicit Boolean wins, and any other type, including the string "true", is
            // ignored. Otherwise a code found in authErrorCodes counts as not recoverable, checked
            // against the upper-cased or fallback code.
            val recoverable = (map?.get("recoverable") as? Boolean)
                ?: (errorCode !in InteractiveFailureContext.authErrorCodes)

            // Defaults to SDK_STATE and, unlike the codes, is not upper-cased.
            val classificationSource = getFirstString(map, "classificationSource", "classification_source")
                ?: "SDK_STATE"

            val extractedTransportDetailCode = getFirstString(map, "transportDetailCode", "transport_detail_code")
            val transportDetailCode = extractedTransportDetailCode ?: run {
                // A null message becomes an empty probe and ends in TRANSPORT_FAILURE. Checks run
                // top to bottom and the first match wins: "ICE failed after network lost" contains
                // both phrases once lowercased, and yields NETWORK_LOST.
                val probe = message.orEmpty().lowercase(Locale.US)
                when {
                    probe.contains("reconnect timeout") -> "RECONNECT_TIMEOUT"
                    probe.contains("internal_safety_cap") -> "INTERNAL_SAFETY_CAP"
                    probe.contains("network lost") -> "NETWORK_LOST"
                    probe.contains("ice failed") -> "ICE_FAILED"
                    probe.contains("createwebrtc") || probe.contains("webrtc连接失败") -> "PEER_CONNECTION_CREATE_FAILED"
                    else -> "TRANSPORT_FAILURE"
                }
            }

            val nativeErrorDomain = getFirstString(map, "nativeErrorDomain", "native_error_domain")
            val nativeErrorName = getFirstString(map, "nativeErrorName", "native_error_name")
            // Numbers are narrowed with toInt, so fractions truncate and values outside the Int
            // range wrap; only windowRemainingMs keeps a Long.
            val nativeCode = getFirstNumber(map, "nativeCode", "native_code")?.toInt()
            val httpStatus = getFirstNumber(map, "httpStatus", "http_status")?.toInt()
            val tokenExpiryDeltaSec = getFirstNumber(map, "tokenExpiryDeltaSec", "token_expiry_delta_sec")?.toInt()
            val reconnectAttempt = getFirstNumber(map, "reconnectAttempt", "reconnect_attempt", "attempt")?.toInt()
            val windowRemainingMs = getFirstNumber(map, "windowRemainingMs", "window_remaining_ms")?.toLong()
            // When p1_2.o yields null for the looked-up id, a random UUID is used, so each call
            // without one gets a distinct failureId.
            val failureId = p1_2.o(getFirstString(map, "failureId", "failure_id"))
                ?: java.util.UUID.randomUUID().toString()
            val serverRequestId = p1_2.o(getFirstString(map, "serverRequestId", "server_request_id"))

            // endsSession is always false and endsReconnect always true, whatever the map holds.
            // failureScope comes only from fallbackScope and peerUserId from fallbackRequestTag.
            return InteractiveFailureContext(
                errorCode = errorCode,
                phase = phase,
                recoverable = recoverable,
                failureScope = fallbackScope,
                endsSession = false,
                endsReconnect = true,
                rootErrorCode = rootErrorCode,
                classificationSource = classificationSource,
                transportDetailCode = transportDetailCode,
                nativeErrorDomain = nativeErrorDomain,
                nativeErrorName = nativeErrorName,
                nativeCode = nativeCode,
                httpStatus = httpStatus,
                tokenExpiryDeltaSec = tokenExpiryDeltaSec,
                reconnectAttempt = reconnectAttempt,
                windowRemainingMs = windowRemainingMs,
                peerUserId = fallbackRequestTag,
                failureId = failureId,
                serverRequestId = serverRequestId,
            )
        }

        // ==================== Editing helpers ====================

        /**
         * Deletes the range around the cursor, widened to cover every intersecting span of type
         * [EmojiSpan]. Nothing is deleted when no such span is found.
         *
         * @param surrogateAware Whether to handle surrogate pairs
         */
        @JvmStatic
        fun deleteSpannedRange(batch: InputConnection, editable: Editable?, before: Int, after: Int, surrogateAware: Boolean): Boolean {
            // Negative counts or a missing editable return false before any work is done.
            if (editable == null || before < 0 || after < 0) {
                return false
            }

            var start = Selection.getSelectionStart(editable)
            var end = Selection.getSelectionEnd(editable)
            // Only a collapsed cursor qualifies; a real selection or no selection returns false.
            if (start == -1 || end == -1 || start != end) {
                return false
            }

            // In this mode before and after count code points, so a surrogate pair is one unit.
            // Take text "a" followed by an emoji pair at indices 1 and 2, with the cursor at 3 and
            // before 1. The scan meets the low surrogate, then the high one, and stops at 1, so
            // the whole pair is taken.
            if (surrogateAware) {
                // Finds the newStart index based on number of range. The length of range is
                // calculated based on surrogate pair of the start and the end, so there might be
                // problem for unpaired surrogate in the middle, but it should not matter much, since
                // it is unlikely to appear at all.
                var remaining = maxOf(before, 0)
                var newStart = -1
                var findHigh = false
                val size = editable.length
                while (true) {
                    if (start < 0 || size < start || remaining < 0) {
                        break
                    }
                    if (remaining == 0) {
                        // Found the starting index
                        newStart = start
                        break
                    }
                    // Searches the text backward
                    start -= 1
                    if (start < 0) {
                        // Reaching index 0 mid-pair is invalid. Otherwise the range clamps to the
                        // text start, so cursor 2 with before 5 in "ab" gives start 0.
                        newStart = if (findHigh) -1 else 0
                        break
                    }
                    val c = editable[start]
                    if (findHigh) {
                        if (c.isHighSurrogate()) {
                            remaining -= 1
                            findHigh = false
                        } else {
                            // Expects a high surrogate
                            newStart = -1
                            break
                        }
                    } else if (!c.isSurrogate()) {
                        remaining -= 1
                    } else if (c.isHighSurrogate()) {
                        // Unpaired high surrogate
                        newStart = -1
                        break
                    } else {
                        findHigh = true
                    }
                }

                // -1 here marks a malformed surrogate sequence and is rejected below.
                start = newStart

                // Finds the endIndex based on number of range. The length of range is calculated based
                // on surrogate pair of the start and the end, so there might be problem for unpaired
                // surrogate in the middle, but it should not matter much, since it is unlikely to appear
                // at all.
                var endIndex = -1
                remaining = maxOf(after, 0)
                findHigh = false
                val textLength = editable.length
                var index = end
                while (true) {
                    if (index < 0 || textLength < index || remaining < 0) {
                        break
                    } else if (remaining == 0) {
                        // Found the ending index
                        endIndex = index
                        break
                    } else if (index >= textLength) {
                        if (findHigh) {
                            break
                        }
                        endIndex = index
                        break
                    } else {
                        val c = editable[index]
                        if (findHigh) {
                            if (!c.isLowSurrogate()) {
                                break
                            }
                            remaining -= 1
                            index += 1
                            findHigh = false
                        } else if (!c.isSurrogate()) {
                            remaining -= 1
                            index += 1
                        } else if (c.isLowSurrogate()) {
                            // Unpaired low surrogate
                            break
                        } else {
                            index += 1
                            findHigh = true
                        }
                    }
                }

                end = endIndex

                // Malformed surrogates in either direction abort without deleting.
                if (start == -1 || end == -1) {
                    return false
                }
            } else {
                // Use the area indicated by before and after
                start = Math.max(start - before, 0)
                end = Math.min(end + after, editable.length)
            }
            val spans = editable.getSpans(start, end, EmojiSpan::class.java)
            // Only ranges touching an EmojiSpan are deleted. With none, the method returns
            // false and leaves the text untouched, even when the range itself is valid.
            if (spans != null && spans.size > 0) {
                // Finds the newStart and newEnd that envelope all spans, starting from the current
                // start and end.
                var newStart = start
                var newEnd = end

                // The range only grows: with start 5, end 6 and a span over 3 to 7, the deletion
                // becomes 3 to 7.
                for (span in spans) {
                    val spanStart = editable.getSpanStart(span)
                    val spanEnd = editable.getSpanEnd(span)
                    newStart = Math.min(spanStart, newStart)
                    newEnd = Math.max(spanEnd, newEnd)
                }

                // Clamped so the widened range stays inside the text.
                start = Math.max(newStart, 0)
                end = Math.min(newEnd, editable.length)

                // Wrapping the delete in a batch edit lets the input method see one change instead
                // of intermediate states.
                batch.beginBatchEdit()
                editable.delete(start, end)
                batch.endBatchEdit()
                return true
            }
            return false
        }

        @JvmStatic
        fun wrapBytes(bytes: ByteArray): j_2 {
            val length = bytes.size
            bn.b_2.e(bytes.size, 0, length)
            // copyOfRange makes a new array, so later writes to the caller's bytes do not reach
            // the result.
            return j_2(bytes.copyOfRange(0, length))
        }
    }
}
