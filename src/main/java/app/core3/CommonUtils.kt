/*
 * Shared top-level helpers, none of which keep state between calls. They cover adding suppressed
 * exceptions according to the SDK level, a retry loop bounded by a total time budget, and turning
 * activity results into credential errors. Other helpers map a file read-only, convert JSON trees
 * into plain values and encode nullable booleans as bytes. deepEquals and deepHashCode compare
 * nested arrays, lists and maps by content. Both use normalizeZero, so values they call equal also
 * hash alike, including 0.0 against -0.0 and NaN against NaN.
 */
package app.core3

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.CancellationSignal
import android.util.Log
import android.view.Display
import app.error.TypedException
import app.rtc3.Bound
import app.rtc3.FailureKind
import app.rtc3.Reply
import app.rtc3.StateMarker
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialUnknownException
import io.ktor.network.sockets.Socket
import io.ktor.network.tls.TLSConfig
import io.ktor.network.tls.tls
import java.io.FileInputStream
import java.io.IOException
import java.io.Serializable
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import plugin.credentials.CredentialException
import platform.SdkHolder
import reflect.SuppressedMethodHolder

// Below SDK 19 the suppressed exception is added through the reflected method, if there is one.
fun addSuppressed(e: Throwable, exception: Throwable) {
    // Skipped when both are the same object, because Throwable.addSuppressed throws
    // IllegalArgumentException on self-suppression.
    if (e !== exception) {
        val sdkVersion = SdkHolder.sdkVersion
        // An unknown SDK version (null) takes the direct call.
        if (sdkVersion != null && sdkVersion < 19) {
            // If no reflected method was found, the exception is silently not recorded.
            SuppressedMethodHolder.addSuppressedMethod?.invoke(e, exception)
        } else {
            e.addSuppressed(exception)
        }
    }
}

// Calls attempt until it yields a final outcome, the time runs out or shouldContinue turns false.
suspend fun retryWithDelay(
    timeoutMillis: Long, perCallTimeoutMillis: Int,
    shouldContinue: () -> Boolean, elapsedMillis: () -> Long,
    attempt: (Int) -> Reply?, delay: suspend (Long) -> Unit
): Any {
    while (true) {
        kotlin.coroutines.coroutineContext.ensureActive()
        // FIRST means the caller stopped the loop; SECOND means the time budget ran out.
        if (!shouldContinue()) return StateMarker.FIRST
        val remaining = timeoutMillis - elapsedMillis()
        if (remaining <= 0) return StateMarker.SECOND
        // A per-call timeout below 1 is treated as 1 ms. Each call gets the smaller of this and
        // the time left: with timeout 5000, elapsed 4800 and per-call 1000, callTimeout is 200.
        val backoffMs = if (perCallTimeoutMillis < 1) 1L else perCallTimeoutMillis.toLong()
        val callTimeout = minOf(remaining, backoffMs).toInt()
        // Cancellation is rethrown so the coroutine still stops. Any other failure becomes null
        // and counts as a non-final result to retry.
        val planResult: Reply? = try { attempt(callTimeout) } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e } catch (_: Exception) { null }
        kotlin.coroutines.coroutineContext.ensureActive()
        if (!shouldContinue()) return StateMarker.FIRST
        // Checked again because the attempt itself may have used up the budget.
        if (elapsedMillis() >= timeoutMillis) return StateMarker.SECOND
        val kind = when (planResult?.outcome) {
            FailureKind.LIVE -> 1
            FailureKind.PENDING -> 2
            FailureKind.UNSUPPORTED -> 3
            FailureKind.AUTH_FAILED -> 4
            else -> null
        }
        // Only these four outcomes end the loop. A null reply or any other outcome waits and tries
        // again.
        if (kind == 1 || kind == 2 || kind == 3 || kind == 4)
            return Bound(planResult!!)
        // The wait is capped at 1 s, never runs past the deadline and lasts at least 1 ms. With
        // timeout 5000 and elapsed 4700, it waits 300.
        val backoffDelay = minOf(1000L, maxOf(timeoutMillis - elapsedMillis(), 1L))
        delay(backoffDelay)
    }
}

/**
 * A null signal never blocks the callback; only a non-null signal that is already cancelled skips
 * it.
 */
fun CancellationSignal?.invokeIfNotCancelled(onResultOrException: () -> Unit) { if (this != null && isCanceled) return; onResultOrException() }

/**
 * Looks only at display 0. It returns true only if that display reports HDR and lists Dolby Vision
 * among its HDR types.
 */
@SuppressLint("NewApi")
fun Context.isHdrSupported(): Boolean { val display = (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?)?.getDisplay(0) ?: return false; return display.isHdr && (display.hdrCapabilities?.supportedHdrTypes?.any { it == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION } ?: false) }

/**
 * Returns false for RESULT_OK, leaving handling to the caller. Otherwise it builds a cancellation
 * error for RESULT_CANCELED or an unknown error for any other code, hands the error to launcher
 * with the signal, and returns true.
 */
fun handleActivityResult(resultCode: Int, launcher: (CancellationSignal?, () -> Unit) -> Unit, callback: (Throwable) -> Unit, signal: CancellationSignal?) : Boolean { return if (resultCode == Activity.RESULT_OK) false else { var error: Throwable = GetCredentialUnknownException("activity with result code: $resultCode indicating not RESULT_OK"); if (resultCode == Activity.RESULT_CANCELED) error = GetCredentialCancellationException("activity is cancelled by the user."); launcher.invoke(signal) { callback(error) }; true } }

/**
 * Maps the whole file read-only. The mapping stays usable after the descriptor and stream close.
 * Returns null when no descriptor is returned or an IOException occurs.
 */
fun Context.mapFileFromUri(uri: Uri): MappedByteBuffer? { return try { (contentResolver.openFileDescriptor(uri, "r", null)?.use { fd -> FileInputStream(fd.fileDescriptor).use { stream -> val channel = stream.channel; channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()) } }) } catch (_: IOException) { null } }

/**
 * Primitive arrays are compared by content and lists element by element, recursing through both.
 * Anything not matched here falls back to ==.
 */
fun deepEquals(o1: Any?, o2: Any?): Boolean {
    if (o1 === o2) return true
    if (o1 == null || o2 == null) return false
    if (o1 is ByteArray && o2 is ByteArray) return o1.contentEquals(o2)
    if (o1 is IntArray && o2 is IntArray) return o1.contentEquals(o2)
    if (o1 is LongArray && o2 is LongArray) return o1.contentEquals(o2)
    if (o1 is DoubleArray && o2 is DoubleArray) {
        if (o1.size != o2.size) return false
        for (i in o1.indices) if (!doublesEqual(o1[i], o2[i])) return false
        return true
    }
    if (o1 is List<*> && o2 is List<*>) {
        if (o1.size != o2.size) return false
        for (i in o1.indices) if (!deepEquals(o1[i], o2[i])) return false
        return true
    }
    // Each key of o1 is searched in o2 with deepEquals, so keys that are arrays still match.
    // Together with the size check this needs no key ordering, but the cost is quadratic.
    if (o1 is Map<*, *> && o2 is Map<*, *>) {
        if (o1.size != o2.size) return false
        for (entry1 in o1.entries) { var found = false
            for (entry2 in o2.entries) { if (deepEquals(entry1.key, entry2.key)) { found = deepEquals(entry1.value, entry2.value); break } }
            if (!found) return false
        }
        return true
    }
    if (o1 is Double && o2 is Double) {
        return doublesEqual(o1, o2)
    }
    if (o1 is Float && o2 is Float) {
        return o1.normalizeZero() == o2.normalizeZero() || (o1.isNaN() && o2.isNaN())
    }
    if (o1 is Array<*> && o2 is Array<*>) return o1.size == o2.size && o1.indices.all { deepEquals(o1[it], o2[it]) }
    return o1 == o2
}

fun deepHashCode(o: Any?): Int {
    if (o == null) return 0
    // Mirrors deepEquals so that equal values hash alike. Zeros are normalized before hashing, and
    // doubleToLongBits gives every NaN one bit pattern. The map hash is a sum over entries, so
    // entry order does not matter.
    when (o) {
        is ByteArray -> return o.contentHashCode()
        is IntArray -> return o.contentHashCode()
        is LongArray -> return o.contentHashCode()
        is DoubleArray -> { var r = 1; for (e in o) { val d = e.normalizeZero(); val l = java.lang.Double.doubleToLongBits(d); r = r * 31 + (l xor (l ushr 32)).toInt() }; return r }
        is List<*> -> { var r = 1; for (e in o) r = 31 * r + deepHashCode(e); return r }
        is Map<*, *> -> { var r = 0; for (entry in o.entries) r += deepHashCode(entry.value) xor (deepHashCode(entry.key) * 31); return r }
        is Array<*> -> { var r = 1; for (e in o) r = 31 * r + deepHashCode(e); return r }
        is Double -> { val d = o.normalizeZero(); val l = java.lang.Double.doubleToLongBits(d); return (l xor (l ushr 32)).toInt() }
        is Float -> return java.lang.Float.floatToIntBits(o.normalizeZero())
        else -> return o.hashCode()
    }
}
/**
 * Treats 0.0 and -0.0 as equal and any two NaNs as equal.
 */
fun doublesEqual(d: Double, d1: Double): Boolean { return (if (d == 0.0) 0.0 else d) == (if (d1 != 0.0) d1 else 0.0) || (d.isNaN() && d1.isNaN()) }
/**
 * -0.0 compares equal to 0.0, so it is replaced by +0.0; NaN passes through unchanged.
 */
internal fun Double.normalizeZero(): Double { return if (this == 0.0) 0.0 else this }
internal fun Float.normalizeZero(): Float { return if (this == 0.0f) 0.0f else this }

/**
 * Includes causes and suppressed exceptions, exactly as printStackTrace writes them.
 */
fun Throwable.stackTraceToString(): String { val sw = java.io.StringWriter(); val w = java.io.PrintWriter(sw); printStackTrace(w); w.flush(); return sw.toString() }

/**
 * Ktor's TLS session over this socket: if opening fails, both channels get the error and the socket
 * is closed before the rethrow.
 */
@Throws(IOException::class)
suspend fun Socket.withSocketSession(context: CoroutineContext, config: TLSConfig): Socket = tls(context, config)

/**
 * Objects become maps and arrays become lists, converted recursively; JSON null becomes Kotlin
 * null.
 */
fun jsonElementToObject(element: JsonElement): Serializable? {
    if (element is JsonNull) return null
    if (element is JsonObject) return element.mapValues { jsonElementToObject(it.value) } as Serializable
    if (element is JsonArray) return element.map { jsonElementToObject(it) } as Serializable
    if (element !is JsonPrimitive) throw TypedException(false)
    // Quoted strings are returned as text, so the quoted value "true" stays a String.
    if (element.isString) return element.content
    val s = element.content
    if (s == "true") return true
    if (s == "false") return false
    if (s == "null") return null
    // A plain integer such as 42 becomes a Long. 1e3 skips this step and becomes the Double
    // 1000.0. An integer too large for Long also falls through to Double.
    if (!s.contains('.') && !s.contains('e') && !s.contains('E')) s.toLongOrNull()?.let { return it }
    s.toDoubleOrNull()?.let { return it }
    return s
}

/**
 * Credential exceptions give code, message and detail. Other errors give their string form, simple
 * class name, and cause with stack trace.
 */
fun exceptionToList(e: Throwable)=if (e is CredentialException) arrayListOf(e.code,                e.message, e.detail) else arrayListOf(e.toString(),                e.javaClass.simpleName, "Cause: ${e.cause}, Stacktrace: " + Log.getStackTraceString(e))
/**
 * Encodes null as -1, true as 1 and false as 0.
 */
fun Boolean?.toByte(): Byte = if (this == null) -1 else if (this) 1 else 0
/**
 * Reverses toByte. Any byte other than 0 or 1 decodes as null, so null survives a round trip.
 */
fun Byte.toBoolean(): Boolean? = when (this.toInt()) { 0 -> false; 1 -> true; else -> null }
