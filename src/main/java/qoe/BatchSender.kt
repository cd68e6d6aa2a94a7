package qoe

import app.internal.MultiHolder
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts encoded QoE batches to the upload URL of the runtime's config. The three suppliers are read
 * on every send, so a changed URL, app key or gzip switch applies to the next batch. The answer
 * comes back through a MultiHolder OkHttp callback: a 2xx goes to QoeUploader.onUploaded, anything
 * else (and a transport failure, as -1) to [finishRequest].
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

    /**
     * Starts the upload of [payload] for [flight]. A blank URL or a request that cannot be built is
     * reported at once as a transport failure.
     */
    internal fun send(uploader: QoeUploader, flight: Flight, payload: String) {
        val requestDone = AtomicBoolean(false)
        // Inner holder: its flag lets the success path launch onUploaded at most once.
        val target = MultiHolder(AtomicBoolean(false), uploader, flight, CALLBACK_KIND)
        val callback = MultiHolder(requestDone, this, target, CALLBACK_KIND)
        val call = try {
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
            client.newCall(builder.build())
        } catch (e: Throwable) {
            finishRequest(requestDone, this, target, -1, e.message, null)
            return
        }
        call.enqueue(callback)
    }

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
         * exceptions are swallowed) and the uploader's handleResult runs on its scope.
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
            val reported = holder.primary as AtomicBoolean
            if (!reported.compareAndSet(false, true)) return
            val uploader = holder.secondary as QoeUploader
            val flight = holder.tertiary as Flight
            uploader.scope.launch {
                uploader.handleResult(flight.id, flight.prepared, code, message, retryAfterMs)
            }
        }
    }
}
