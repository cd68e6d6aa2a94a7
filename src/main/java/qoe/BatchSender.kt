package qoe

import app.internal.MultiHolder
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts encoded QoE batches to the upload URL of the runtime's config. The three suppliers are read
 * on every send, so a changed URL, app key or gzip switch applies to the next batch. The answer
 * comes back through a MultiHolder OkHttp callback: a 2xx goes to QoeUploader.onUploaded, anything
 * else (and a transport failure, as -1) through [finishRequest] to the upload's callback.
 */
class BatchSender(
    private val urlSupplier: () -> Any,
    private val appKeySupplier: () -> Any,
    private val gzipSupplier: () -> Any,
) {
    /** Told the HTTP status of each finished upload (200 for any 2xx, -1 for a transport failure). */
    fun interface StatusListener {
        fun onStatusCode(code: Int)
    }

    @Volatile
    var statusListener: StatusListener? = null

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** The uploader whose in-flight batch [upload] sends; set by the runtime that owns both. */
    @Volatile
    internal var uploader: QoeUploader? = null

    /**
     * Starts the upload of [payload], the uploader's batch in flight. A 2xx goes to
     * QoeUploader.onUploaded; any other status, or a transport failure as -1, is told once to
     * [callback]. A blank URL or a request that cannot be built throws.
     */
    internal fun upload(payload: String, callback: (QoeHttpResponse) -> Unit) {
        val owner = checkNotNull(uploader) { "qoe transport has no uploader" }
        val flight = checkNotNull(owner.currentFlight()) { "no qoe batch in flight" }
        val url = (urlSupplier() as String).trim()
        require(url.isNotEmpty()) { "qoe upload url is blank" }
        val gzip = gzipSupplier() as Boolean
        val bytes = payload.toByteArray(Charsets.UTF_8)
        val body = (if (gzip) gzipped(bytes) else bytes).toRequestBody(JSON)
        val builder = Request.Builder()
            .url(url)
            .post(body)
            .header("Accept", "application/json")
            .header("X-App-Key", appKeySupplier() as String)
        if (gzip) builder.header("Content-Encoding", "gzip")
        val call = client.newCall(builder.build())
        // Inner holder: its flag lets the success path launch onUploaded, or the failure path tell
        // the callback, at most once.
        val target = MultiHolder(UploadReport(callback), owner, flight, CALLBACK_KIND)
        call.enqueue(MultiHolder(AtomicBoolean(false), this, target, CALLBACK_KIND))
    }

    /** The once-only report flag of one upload, with the callback that hears a failed answer. */
    internal class UploadReport(@JvmField val callback: (QoeHttpResponse) -> Unit) : AtomicBoolean(false)

    companion object {
        /** MultiHolder slot layout of the upload callback: (AtomicBoolean, sender or uploader, holder or flight). */
        const val CALLBACK_KIND = 0

        private val JSON = "application/json; charset=utf-8".toMediaType()

        private fun gzipped(bytes: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(bytes) }
            return out.toByteArray()
        }

        /**
         * Reports a failed upload once per request: the status listener hears the code (its
         * exceptions are swallowed) and the upload's callback is told the answer.
         */
        @JvmStatic
        fun finishRequest(
            requestDone: AtomicBoolean,
            sender: BatchSender,
            holder: MultiHolder,
            code: Int,
            message: String?,
            retryAfterMs: Long?,
        ) {
            if (!requestDone.compareAndSet(false, true)) return
            runCatching { sender.statusListener?.onStatusCode(code) }
            val reported = holder.primary as UploadReport
            if (!reported.compareAndSet(false, true)) return
            reported.callback(QoeHttpResponse(code, message, retryAfterMs))
        }
    }
}

/** The transport QoeUploader sends its batches through. */
typealias QoeHttpTransport = BatchSender

/** A failed upload's answer: the HTTP status (-1 for a transport failure), its text and the Retry-After delay. */
class QoeHttpResponse(@JvmField val code: Int, @JvmField val message: String?, @JvmField val retryAfterMs: Long?)
