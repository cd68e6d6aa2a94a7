package com.dorbevex.im.im_app.push.call

import android.content.Context
import com.dorbevex.im.im_app.push.PushLog
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Call signalling sent natively while Dart is not running: "ringing" for a call reported to the
 * system, and "reject" for a call declined from the system call UI. Requests go to the API base
 * URLs Flutter stored (CallSignatureSeeds.nativeApiUrls, tried in order; CallApiPaths'
 * fallback when none), with the stored access token and platform headers.
 */
object CallSignalingNative {

    private const val SCOPE = "CallSignaling"
    private const val TIMEOUT_MS = 10_000

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "CallSignalingNative").apply { isDaemon = true }
    }

    /**
     * Reports that the call is ringing on this device. On success the pending call is marked so
     * Dart does not report it again. [onResult] runs on the signalling thread.
     */
    fun reportRinging(context: Context, callId: String, sessionId: String, onResult: (Boolean) -> Unit) {
        executor.execute {
            val ok = post(CallApiPaths.RING, callId, sessionId)
            if (ok) CallPushStore.markRingReported(callId)
            PushLog.i(SCOPE, "reportRinging callId=$callId success=$ok")
            onResult(ok)
        }
    }

    /** Rejects the call; the result is only logged. */
    fun rejectCall(context: Context, callId: String, sessionId: String) {
        executor.execute {
            val ok = post(CallApiPaths.REJECT, callId, sessionId)
            PushLog.i(SCOPE, "rejectCall callId=$callId success=$ok")
        }
    }

    /** Tries each base URL until one answers 2xx. */
    private fun post(path: String, callId: String, sessionId: String): Boolean {
        if (callId.isEmpty()) return false
        // The body uses the push payload's key names for the same values.
        val body = JSONObject()
            .put("rtc_channel_id", callId)
            .put("rtc_session_id", sessionId)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val bases = CallSignatureSeeds.nativeApiUrls().ifEmpty { listOf(CallApiPaths.FALLBACK_BASE_URL) }
        for (base in bases) {
            val url = base.trimEnd('/') + "/" + path.trimStart('/')
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.connectTimeout = TIMEOUT_MS
                    conn.readTimeout = TIMEOUT_MS
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    CallSignatureSeeds.accessToken()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                    CallSignatureSeeds.platformHeaders().forEach { (k, v) -> conn.setRequestProperty(k, v) }
                    conn.outputStream.use { it.write(body) }
                    val code = conn.responseCode
                    if (code in 200..299) return true
                    PushLog.w(SCOPE, "POST $url → HTTP $code")
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                PushLog.w(SCOPE, "POST $url 失败：${e.message}", e)
            }
        }
        return false
    }
}
