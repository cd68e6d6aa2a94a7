/*
 * Hand-builds the JSON upload body for a QoeBatch, parses the server's reply and starts sessions
 * from the shared runtime's hooks. encodeBatch writes the batch header fields, then turns each
 * queued record into an ordered map and adds a recordId hashed from a fixed binary layout of its
 * identifying fields. The append helpers recurse through maps, iterables and arrays. When a value
 * is rejected, they truncate the builder back to the length saved before its separator, so no
 * dangling key or comma remains. startSession reads the runtime hooks under QoeRuntime2.lock,
 * builds a QoeSession2 and persists an AbandonedQoeSession record before emitting SESSION_START.
 */
package qoe

import android.os.Build
import android.os.SystemClock
import crypto2.SnapshotStore
import handle.SessionHandle
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Encodes QoE batches as JSON, parses upload responses and starts sessions.
 */
class JsonBatchWriter {
    /**
     * The class holds no instance state, so these four identically constructed writers encode the
     * same way.
     */
    companion object {
        val defaultWriter = JsonBatchWriter()
        val compactWriter = JsonBatchWriter()
        val strictWriter = JsonBatchWriter()
        val lenientWriter = JsonBatchWriter()

        private fun appendJsonString(builder: StringBuilder, value: String) {
            builder.append('"')
            value.forEach { ch ->
                when (ch) {
                    '"' -> builder.append("\\\"")
                    '\\' -> builder.append("\\\\")
                    '\b' -> builder.append("\\b")
                    '\u000C' -> builder.append("\\f")
                    '\n' -> builder.append("\\n")
                    '\r' -> builder.append("\\r")
                    '\t' -> builder.append("\\t")
                    else -> {
                        if (ch.code < 0x20) {
                            builder.append("\\u")
                                .append(ch.code.toString(16).padStart(4, '0'))
                        } else {
                            builder.append(ch)
                        }
                    }
                }
            }
            builder.append('"')
        }

        @JvmStatic
        fun parseResponse(body: String?): QoeUploadResponse {
            // A null, blank or unparseable body yields a response with every field left at its
            // default, rather than throwing.
            if (body.isNullOrBlank()) return QoeUploadResponse()
            val json = runCatching {
                JSONObject(body)
            }.getOrNull() ?: return QoeUploadResponse()
            // Each field is read leniently: a numeric string like "200" parses, and code or
            // accepted beyond Int range (e.g. 3000000000) becomes null instead of wrapping.
            return QoeUploadResponse(
                code = json.optLongOrNull("code")?.toIntExactOrNull(),
                message = json.optStringOrNull("message"),
                accepted = json.optLongOrNull("accepted")?.toIntExactOrNull(),
                serverTime = json.optLongOrNull("serverTime"),
                policyVersion = json.optStringOrNull("policyVersion")
            )
        }
    }

    fun encodeBatch(batch: QoeBatch): String {
        val builder = StringBuilder()
        builder.append('{')
        // Passing first = true is sound only because the constant 2 is never null, so this field
        // is always written and every later field can prefix a comma.
        appendField(builder, "schemaVersion", 2, first = true)
        appendField(builder, "batchId", batch.batchId, first = false)
        appendField(builder, "platform", "android", first = false)
        appendField(builder, "appPackage", batch.appPackage, first = false)
        appendField(builder, "appName", batch.appName, first = false)
        appendField(builder, "appVersion", batch.appVersion, first = false)
        appendField(builder, "sdkVersion", batch.sdkVersion, first = false)
        appendField(builder, "installId", batch.installId, first = false)
        appendField(builder, "sentTs", batch.sentTs, first = false)
        builder.append(",\"events\":[")
        batch.events.forEachIndexed { index, item ->
            if (index > 0) builder.append(',')
            // Every batch event must be a QoeQueuedRecord; any other type throws
            // ClassCastException and aborts the whole encode.
            val record = (item as QoeQueuedRecord).record
            val eventType = record.eventType
            val data = record.fields
            val seq = record.seq
            val sessionId = record.sessionId
            val type = record.type.name
            // An insertion-ordered map keeps the base keys first in the output, followed by extra
            // fields, with recordId last.
            val fields = linkedMapOf<String, Any?>()
            fields["type"] = type
            fields["sessionId"] = sessionId
            fields["seq"] = seq
            fields["ts"] = record.ts
            val sessionType = record.sessionType
            fields["sessionType"] = sessionType.name
            val peerUserId = data["peerUserId"] as? String
            // A non-blank peerUserId string marks the record as PEER; a missing, non-string or
            // blank value gives SESSION.
            fields["recordScope"] = if (peerUserId != null && !peerUserId.isBlank()) "PEER" else "SESSION"
            if (eventType != null && !eventType.isBlank()) {
                fields["eventType"] = eventType
            }
            // Extra fields are copied unless the key is a base key or the value is null.
            // Identifier keys are kept only for RTC_CALL sessions.
            data.forEach { (key, value) ->
                if (key !in QoeRecord.BASE_FIELD_KEYS && value != null &&
                    (sessionType == SessionType.RTC_CALL || key !in QoeRecord.IDENTIFIER_KEYS)
                ) {
                    fields[key] = value
                }
            }
            val event = LinkedHashMap(fields)

            // Record id: SHA-256 over the record's identifying fields, hex encoded.
            val recordPeerUserId = data["peerUserId"] as? String
            val seqValue = seq.toLong()
            // The seq is hashed as exactly four bytes, so it must fit unsigned 32-bit; e.g. seq -1
            // throws and fails the whole batch.
            if (0L > seqValue || seqValue >= 4294967296L) {
                throw IllegalArgumentException("seq out of UInt32 range")
            }
            // Byte order and content here define every recordId. Reordering, adding or dropping
            // any write changes all ids for the same records.
            val stream = ByteArrayOutputStream()
            stream.write(QoeRecordEncoder.MAGIC)
            QoeRecordEncoder.writeNullableString(stream, "uu")
            QoeRecordEncoder.writeNullableString(stream, batch.appPackage)
            QoeRecordEncoder.writeNullableString(stream, sessionId)
            QoeRecordEncoder.writeNullableString(stream, recordPeerUserId)
            // ByteBuffer writes big-endian, so seq 5 becomes 00 00 00 05.
            stream.write(ByteBuffer.allocate(4).putInt(seqValue.toInt()).array())
            QoeRecordEncoder.writeNullableString(stream, type.lowercase())
            // SHA-256 yields 32 bytes; "%02x" on each Byte renders it unsigned, giving 64
            // lowercase hex characters.
            val digest = MessageDigest.getInstance("SHA-256").digest(stream.toByteArray())
            event["recordId"] = digest.joinToString("") { "%02x".format(it) }
            appendObject(builder, event)
        }
        builder.append("]}")
        return builder.toString()
    }

    /**
     * Null values are skipped without output. The first flag flips only after a value is actually
     * written, so a rejected first entry does not leave the next one with a leading comma.
     */
    private fun appendObject(builder: StringBuilder, map: Map<String, Any?>) {
        builder.append('{')
        var first = true
        map.forEach { (key, value) ->
            if (value == null) return@forEach
            // The start length is saved before the comma, so rolling back removes the comma, key
            // and colon together.
            val start = builder.length
            if (!first) builder.append(',')
            appendJsonString(builder, key)
            builder.append(':')
            if (appendValue(builder, value)) {
                first = false
            } else {
                builder.setLength(start)
            }
        }
        builder.append('}')
    }

    /**
     * Null items are dropped rather than written as JSON null, and rejected items are truncated
     * away, so the array can be shorter than the input.
     */
    private fun appendArray(builder: StringBuilder, items: Iterable<*>) {
        builder.append('[')
        var first = true
        items.forEach { item ->
            if (item == null) return@forEach
            val start = builder.length
            if (!first) builder.append(',')
            if (appendValue(builder, item)) {
                first = false
            } else {
                builder.setLength(start)
            }
        }
        builder.append(']')
    }

    /**
     * Used for the batch header fields. A null value is skipped and a rejected value is rolled
     * back, including its comma.
     */
    private fun appendField(
        builder: StringBuilder,
        key: String,
        value: Any?,
        first: Boolean
    ) {
        if (value == null) return
        val start = builder.length
        if (!first) builder.append(',')
        appendJsonString(builder, key)
        builder.append(':')
        if (!appendValue(builder, value)) {
            builder.setLength(start)
        }
    }

    /**
     * Normalizes and then writes a value, returning false only for a NaN or infinite Double or
     * Float. Map entries with non-String keys are dropped, arrays are treated as iterables, and
     * any other type is written as its toString() string.
     */
    private fun appendValue(builder: StringBuilder, value: Any): Boolean {
        val validValue = when (value) {
            is String -> value
            is Boolean -> value
            is Number -> if ((value as? Double)?.let { it.isNaN() || it.isInfinite() } == true ||
                (value as? Float)?.let { it.isNaN() || it.isInfinite() } == true
            ) {
                return false
            } else {
                value
            }
            is Map<*, *> -> value.entries.mapNotNull { (k, v) ->
                val key = k as? String ?: return@mapNotNull null
                key to v
            }.toMap()
            is Iterable<*> -> value
            is Array<*> -> value.asIterable()
            else -> value.toString()
        }
        when (validValue) {
            is String -> appendJsonString(builder, validValue)
            is Boolean -> builder.append(validValue)
            is Number -> builder.append(validValue)
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                appendObject(builder, validValue as Map<String, Any?>)
            }
            is Iterable<*> -> appendArray(builder, validValue)
            else -> appendJsonString(builder, validValue.toString())
        }
        return true
    }

    suspend fun pause(delayMs: Long) {
        // A negative delay is clamped to zero before suspending.
        delay(delayMs.coerceAtLeast(0L))
    }

    /**
     * When the runtime's current policy took effect; 0 when no runtime instance exists.
     */
    fun snapshotTimestamp(): Long {
        // The engine is read under the runtime lock; with no engine the result falls back to 0.
        val timestamp = synchronized(QoeRuntime2.lock) {
            QoeRuntime2.engine?.let { it.currentPolicy().quality.effectiveAtMs }
        }
        return timestamp ?: 0L
    }

    /**
     * Returns null when no runtime engine exists. Each hook is cast to a fixed type, so a hook of
     * another type throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun startSession(request: QoeSessionParams): SessionHandle? {
        // The runtime's hooks, in QoeRuntime's order: sink, identity, writers, id factory,
        // policy supplier, snapshot store, scheduler.
        val dependencies = synchronized(QoeRuntime2.lock) {
            QoeRuntime2.engine?.hooks
        } ?: return null
        val identityProvider = dependencies.tag as SessionIdentitySource
        val isRtcCall = request.sessionType == SessionType.RTC_CALL
        // The session id comes from invoking the id factory hook and must be a String.
        val sessionId = (dependencies.owner as () -> Any?).invoke() as String
        // User and room ids are resolved only for RTC calls, and request values take precedence
        // over the identity provider.
        val userId = if (isRtcCall) request.userId ?: identityProvider.currentSessionId() else null
        val deviceId = if (isRtcCall) request.roomId ?: identityProvider.currentCallId() else null
        // A null model or release is replaced with an empty string.
        val device = QoeDeviceInfo(Build.MODEL ?: "", Build.VERSION.RELEASE ?: "")
        val startTs = System.currentTimeMillis()
        // The wall-clock and boot-relative elapsed start times are captured together and both
        // passed to the session.
        val startElapsed = SystemClock.elapsedRealtime()
        val store = dependencies.configHolder as SnapshotStore
        val session = QoeSession2(
            sessionId,
            request,
            userId,
            deviceId,
            device,
            startTs,
            startElapsed,
            dependencies.output as JsonBatchWriter,
            dependencies.input as JsonBatchWriter,
            (dependencies.state as () -> Any).invoke() as QoeQualityPolicy,
            store,
            dependencies.timeRange as (Long, () -> Unit) -> Unit,
            dependencies.extra as EventSink
        )
        // The record starts with latestSeq -1 and reservedThroughSeq 31.
        val abandoned = AbandonedQoeSession(
            sessionId,
            request.sessionType,
            startTs,
            latestSeq = -1,
            reservedThroughSeq = 31
        )
        // The record is written synchronously with commit() under store.lock, before SESSION_START
        // is emitted, so it is stored before the session's first event. The boolean result of
        // commit() is not checked.
        synchronized(store.lock) {
            store.prefs.edit().putString(abandoned.sessionId, SnapshotStore.serialize(abandoned)).commit()
        }
        session.emit(ReportType.SESSION_START)
        return SessionHandle(session)
    }
}

/**
 * Treats a missing key and an explicit JSON null the same way, returning null for both.
 */
private fun JSONObject.optValueOrNull(key: String): Any? =
    if (has(key) && !isNull(key)) opt(key) else null

/**
 * Numbers are truncated (1.9 gives 1), numeric strings parse ("12" gives 12), and anything else
 * gives null.
 */
private fun JSONObject.optLongOrNull(key: String): Long? =
    when (val value = optValueOrNull(key)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }

/**
 * Only real JSON strings pass; a number such as 5 gives null rather than "5".
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    optValueOrNull(key) as? String

/**
 * The Int round-trip detects overflow: 2147483648 truncates to -2147483648, which differs from the
 * original, so the result is null.
 */
private fun Long.toIntExactOrNull(): Int? {
    val intValue = toInt()
    return if (intValue.toLong() == this) intValue else null
}
