/*
 * Fetches the remote SDK configuration over HTTP and tracks the one request in flight. fetch
 * applies its guards, builds the GET URL from the endpoint, install id and device fields, and
 * records the request id and epoch as pending. It then enqueues the call with a ResultDispatcher
 * holding the request id, epoch, endpoint and install id. ConfigResponseHandler compares the same
 * values with these fields, so a late result is dropped. updateEndpoint resets the request state,
 * and scheduleRetry spaces out retries after a failure.
 */
package app.rtc3

import com.pedro.library.base.h_2
import app.media3.LeaveTask
import app.media3.PluginDispatcher
import json.JsonUtil
import okhttp3.Call
import okhttp3.Request
import app.scheduling.TaskScheduler
import app.ui.util.DispatcherHolder
import tasks.InvokeRunnable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class ConfigClient(
    val scheduler: TaskScheduler,
    val prefs: DispatcherHolder,
    val httpClient: HttpFetcher,
    val installIdProvider: () -> String,
    val headersProvider: h_2,
    val deviceModel: String,
    val cpuModel: String,
    val osVersion: String,
    val changeNotifier: (() -> Any?) -> Unit
) {
    var endpoint: String? = null
    /**
     * Incremented by updateEndpoint on each address change; a result carrying an older epoch is
     * treated as stale.
     */
    @JvmField
    var requestEpoch: Long = 0L
    var fetchInFlight: Boolean = false
    /**
     * Set when a network config is applied or a version regression is seen; it stops scheduleRetry
     * and makes fetch return early within 15 minutes of lastFetchedAt.
     */
    @JvmField
    var applied: Boolean = false
    /**
     * Version of the last accepted response; 0 means none, which turns off the regression check.
     */
    var lastVersion: Long = 0L
    var retryCount: Int = 0
    var requestCounter: Long = 0L
    var pendingRequestId: Long? = null
    var activeCall: Cancellable? = null
    @JvmField
    var retryTask: Cancellable? = null
    @JvmField
    var timeoutTask: Cancellable? = null
    /**
     * Wall-clock time of the last applied config; fetch uses it for the 900000 ms throttle.
     */
    var lastFetchedAt: Long = 0L

    val snapshot: AtomicReference<PlayerConfig> = AtomicReference<PlayerConfig>(PlayerConfig(0L, null, emptyMap(), emptyMap(), "none"))
    @JvmField
    val listeners: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList<Any>()

    fun fetch() {
        if (fetchInFlight) return
        // Example: applied at t, a call at t + 600000 ms returns here, while one at t + 900000 ms
        // goes ahead.
        if (applied && System.currentTimeMillis() - lastFetchedAt < 900000L) return
        val requestInstallId = installIdProvider.invoke()

        if (requestInstallId.isBlank()) {
            WhipHelper.logWarn("SDKConfig", "config fetch aborted: blank installId")
            return
        }

        val currentEndpoint = endpoint
        if (currentEndpoint == null) {
            WhipHelper.logDebug("SDKConfig", "config endpoint not ready, skip fetch")
            return
        }

        val task = retryTask
        if (task != null) {
            task.cancel()
        }
        retryTask = null

        val safeEndpoint = currentEndpoint.trim().trimEnd('/')
        val asUrl = if (safeEndpoint.length == 0 || !safeEndpoint.startsWith("http://", true) && !safeEndpoint.startsWith("https://", true) || requestInstallId.isBlank()) {
            null
        } else {
            val builder = StringBuilder(safeEndpoint + "/live/sdk/config?install_id=" + WebrtcSdk.urlEncode(requestInstallId))
            val next = deviceModel
            if (!next.isBlank()) {
                builder.append("&device_model=" + WebrtcSdk.urlEncode(next))
            }
            val nextC = cpuModel
            if (!nextC.isBlank()) {
                builder.append("&cpu_model=" + WebrtcSdk.urlEncode(nextC))
            }
            val f = osVersion
            if (!f.isBlank()) {
                builder.append("&os_version=" + WebrtcSdk.urlEncode(f))
            }
            if (!"android".isBlank()) {
                builder.append("&sdk_type=" + WebrtcSdk.urlEncode("android"))
            }
            if (!"2.1.3-beta1".isBlank()) {
                builder.append("&sdk_version=" + WebrtcSdk.urlEncode("2.1.3-beta1"))
            }
            builder.toString()
        }

        if (asUrl == null) {
            // Warning-level logging is disabled here, so this branch always returns.
            if (Math.min(5, 5) > 4) {
                val settings = LogSettings
                val thread = LogThread.MAIN
                return
            }
            WhipHelper.logWarn("SDKConfig", "config endpoint unusable: $currentEndpoint")
            return
        }

        // The result is cast to a pair: the first item is a request id used only in the debug log,
        // the second holds headers set after Accept and Cache-Control, replacing those on a name
        // clash.
        @Suppress("UNCHECKED_CAST")
        val pair = headersProvider.invoke() as Pair<String, Map<String, String>>
        val requestId = pair.first
        val headers = pair.second

        // The id and in-flight flag are recorded before the call exists, so any result, however
        // soon it arrives, is matched against them.
        val nextId = requestCounter + 1

        requestCounter = nextId

        val generation = requestEpoch

        pendingRequestId = nextId

        fetchInFlight = true

        // Debug logging is disabled at this level, so only the first branch runs.
        if (Math.min(5, 5) > 2) {
            val settings = LogSettings
            val thread = LogThread.MAIN
        } else {
            WhipHelper.logDebug("SDKConfig", "config -> GET $asUrl request_id=${requestId}")
        }

        val fetcher = httpClient
        val handler = ResultDispatcher(
            this,
            nextId,
            generation,
            currentEndpoint,
            requestInstallId
        )
        val startNanos = System.nanoTime()
        // If building the request or the call throws, the handler gets a non-cancelled,
        // non-cleartext FetchFailure and no network call is made.
        val call: Call? = try {
            val builder = Request.Builder()
            builder.url(asUrl)
            builder.method("GET", null)
            builder.header("Accept", "application/json")
            builder.header("Cache-Control", "no-store")
            for ((key, value) in headers) {
                builder.header(key, value)
            }
            val request = builder.build()
            fetcher.client.newCall(request)
        } catch (e: Throwable) {
            handler.invoke(FetchFailure(e.message, false, false))
            null
        }
        val handle: Cancellable = if (call == null) {
            PluginDispatcher(21)
        } else {
            call.enqueue(FetchCallback(handler, startNanos, fetcher))
            LeaveTask(call, 7)
        }

        // The handle is kept only while this request is still pending; if its result was already
        // handled or the endpoint changed meanwhile, storing it would leave a stale activeCall.
        if (pendingRequestId != nextId) return
        activeCall = handle
    }

    /**
     * Switches to a new proxy address. A changed address starts a new epoch: the call in flight is
     * cancelled (its late response is dropped as stale), the retry and refresh timers and the retry
     * count are reset, and a fetch goes out at once. The same address only asks for a fetch.
     */
    fun updateEndpoint(address: String) {
        if (address == endpoint) {
            fetch()
            return
        }
        endpoint = address
        requestEpoch += 1
        activeCall?.cancel()
        activeCall = null
        pendingRequestId = null
        fetchInFlight = false
        // Clearing applied lets the fetch below skip the 15-minute throttle for the new address.
        applied = false
        retryCount = 0
        retryTask?.cancel()
        retryTask = null
        timeoutTask?.cancel()
        timeoutTask = null
        fetch()
    }

    fun scheduleRetry(attemptId: Long) {
        if (applied) return

        // Example: 15 failed retries spaced 4000 ms apart end the round; updateEndpoint clears the
        // count.
        if (retryCount >= 15) {
            WhipHelper.logInfo("SDKConfig", "config still failing after 15 retries, give up this round (keep cache/defaults; next setProxyAddress or process restart will retry)")
            return
        }

        retryTask?.cancel()

        val nextRetryCount = retryCount + 1
        retryCount = nextRetryCount

        val task = ConfigRetryTask(this, attemptId, nextRetryCount)
        val executor = scheduler
        // Each retry runs after a fixed 4000 ms on the scheduler's executor, and its future is
        // kept in retryTask so that it can be cancelled.
        val future = executor.executor.schedule(InvokeRunnable(executor, task, 6), 4000L, TimeUnit.MILLISECONDS)
        retryTask = LeaveTask(future, 8)
    }

    companion object {
        @JvmField
        val WHITESPACE: Regex = Regex("\\s+")

        @JvmStatic
        fun logSnapshot(prefix: String, cfg: PlayerConfig) {
            // Debug logging is disabled at this level, so this always returns.
            if (Math.min(5, 5) > 2) {
                val settings = LogSettings
                val thread = LogThread.MAIN
                return
            }

            val runtimeText = if (cfg.config.isEmpty()) "{}" else JsonUtil.toJson(cfg.config).toString()
            val qoeText = if (cfg.qoeSample.isEmpty()) "{}" else JsonUtil.toJson(cfg.qoeSample).toString()
            val fullText = "runtime=${runtimeText} qoeSample=${qoeText}"

            // Split into chunks of at most 3072 UTF-8 bytes, never inside a code point.
            val chunks: List<String>
            if (fullText.length == 0) {
                chunks = listOf("")
            } else {
                val parts = ArrayList<String>()
                var start = 0
                var byteCount = 0
                var index = 0
                while (index < fullText.length) {
                    val codePoint = fullText.codePointAt(index)
                    val charCount = Character.charCount(codePoint)
                    // UTF-8 length of the code point: 1 byte up to 127, 2 up to 2047, 3 up to
                    // 65535, else 4. A surrogate pair is read as one code point, and charCount
                    // steps over both halves.
                    val size = if (codePoint <= 127) {
                        1
                    } else if (codePoint <= 2047) {
                        2
                    } else if (codePoint <= 65535) {
                        3
                    } else {
                        4
                    }
                    // The byteCount > 0 test keeps the first chunk from being empty. Example: 3000
                    // ASCII characters followed by two-byte characters reach 3072 bytes after 36
                    // of them, so the 37th starts part 2.
                    if (byteCount > 0 && byteCount + size > 3072) {
                        parts.add(fullText.substring(start, index))
                        byteCount = 0
                        start = index
                    }
                    byteCount += size
                    index += charCount
                }
                parts.add(fullText.substring(start))
                chunks = parts
            }
            if (chunks.size == 1) {
                WhipHelper.logDebug("SDKConfig", "$prefix ${chunks[0]}")
                return
            }

            chunks.forEachIndexed { index, chunk ->
                val part = index + 1
                WhipHelper.logDebug(
                    "SDKConfig",
                    "$prefix part=$part/${chunks.size} $chunk"
                )
            }
        }

        @JvmStatic
        fun toLong(value: Any?): Long? {
            if (value is Int) {
                return value.toLong()
            }
            if (value is Long) {
                return value
            }
            if (value is Double) {
                val num = value
                if (Math.abs(num) <= Double.MAX_VALUE && num == Math.floor(num) && num >= -9.223372036854776E18 && num < 9.223372036854776E18) {
                    return num.toLong()
                }
            }
            return null
        }
    }
}
