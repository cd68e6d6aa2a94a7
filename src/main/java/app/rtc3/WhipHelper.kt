/*
 * Collects the package's shared helpers: leveled logging, a blocking HTTP lookup of a media node's
 * IP, peer-connection holders with fresh epochs, the shared NetworkStateManager and camera
 * frame-rate choices. Every log path is filtered against a fixed threshold of 5 before it reaches
 * logInternal, which only assembles stack-trace text. resolveProxyAsync reaches the node lookup
 * through ResolveNodeTask on Dispatchers.IO. The camera helpers share lowerBound and upperBound,
 * which keep a candidate's fps range at least 1 and never inverted.
 */
package app.rtc3

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Objects
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.PeerConnection

internal object WhipHelper {

    /**
     * Level 1 is under the fixed threshold of 5, so this returns without reaching logInternal;
     * logDebug (2) and logInfo (3) behave the same.
     */
    @JvmStatic
    fun logVerbose(tag: String, message: String) {
        logAtLevel(1, tag, message)
    }

    @JvmStatic
    fun logDebug(tag: String, message: String) {
        logAtLevel(2, tag, message)
    }

    @JvmStatic
    fun logInfo(tag: String, message: String) {
        logAtLevel(3, tag, message)
    }

    /** Info-level log, as [logInfo]. */
    @JvmStatic
    fun log(tag: String, message: String) = logInfo(tag, message)

    @JvmStatic
    fun logEvent(tag: String, message: String) = logInfo(tag, message)

    @JvmStatic
    fun logWarning(tag: String, message: String) = logWarn(tag, message)

    @JvmStatic
    fun logInfoWithThrowable(tag: String, message: String, throwable: Throwable?) {
        // minOf(5, 5) is 5, which exceeds 3, so this returns at once and the throwable is never
        // examined.
        if (minOf(5, 5) > 3) {
            return
        }
        logInternal(LogChannel.MAIN, 3, tag, message, throwable, true)
    }

    @JvmStatic
    fun logWarn(tag: String, message: String) {
        logAtLevel(4, tag, message)
    }

    @JvmStatic
    fun logWarnWithThrowable(tag: String, message: String, throwable: Throwable?) {
        // The same check at level 4: the threshold of 5 still exceeds it, so this returns here
        // too.
        if (minOf(5, 5) > 4) {
            return
        }
        logInternal(LogChannel.MAIN, 4, tag, message, throwable, true)
    }

    @JvmStatic
    @JvmOverloads
    fun logError(tag: String, message: String, throwable: Throwable? = null) {
        // Level 5 equals the threshold, so error calls are the only ones that reach logInternal
        // with loggable true.
        logInternal(LogChannel.MAIN, 5, tag, message, throwable, true)
    }

    // Messages below the minimum level (5) are dropped.
    private fun logAtLevel(level: Int, tag: String, message: String) {
        if (minOf(5, 5) > level) {
            return
        }
        logInternal(LogChannel.MAIN, level, tag, message, null, true)
    }

    private fun logInternal(channel: LogChannel, level: Int, tag: String, message: String, throwable: Throwable?, enabled: Boolean) {
        val loggable = enabled && minOf(5, 5) <= level
        if (loggable && throwable != null) {
            // The stack trace text is only built; nothing is written out.
            val stackTrace = runCatching { Log.getStackTraceString(throwable) }
            Objects.toString(if (stackTrace.exceptionOrNull() != null) throwable.stackTraceToString() else stackTrace.getOrNull())
        }
    }

    /**
     * Trims and lowercases the value. Null and blank map to ZLMEDIAKIT, as "zlmediakit" does; "
     * Nginx " gives NGINX, and any other text gives UNKNOWN.
     */
    fun parseNodeSource(raw: String?): MediaServerType {
        return when (raw?.trim()?.lowercase() ?: "") {
            "", "zlmediakit" -> MediaServerType.ZLMEDIAKIT
            "nginx" -> MediaServerType.NGINX
            else -> MediaServerType.UNKNOWN
        }
    }

    /**
     * Sends a blocking GET to baseUrl/live/sdk/node-ip with 3 s connect and read timeouts. It
     * yields a node only for status 200 with a JSON body holding a non-empty ip; other statuses,
     * empty bodies, a missing ip or bad JSON give null. Errors building the URL or doing I/O are
     * not caught here and reach the caller, after disconnect in the finally block.
     */
    @JvmStatic
    fun resolveProxyAddress(
        baseUrl: String,
        type: QoeSignalMode,
        vhost: String?,
        token: String?,
        identity: SdkRequestIdentity
    ): ResolvedNode? {
        logVerbose("ProxyAddressResolver", "步骤2: 在IO线程请求真实IP地址... (连接/读取超时: 3000ms)")
        // The lowercase name is used only in the log line; the media_type header sends type.name
        // unchanged.
        val mediaTypeString = type.name.lowercase(Locale.ROOT)
        logVerbose("ProxyAddressResolver", "发送HTTP请求到: $baseUrl/live/sdk/node-ip (mode=$mediaTypeString, vhost=${vhost ?: ""})")
        val url = URL("$baseUrl/live/sdk/node-ip")
        // Without a caller token, a random UUID is sent, so the token header is always present.
        val sdkToken = token ?: UUID.randomUUID().toString()
        var conn: HttpURLConnection? = null
        val response: String? = try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                identity.toFields().forEach { (key, value) -> setRequestProperty(key, value) }
                vhost?.takeIf { it.isNotBlank() }?.let { setRequestProperty("vhost", it) }
                setRequestProperty("token", sdkToken)
                setRequestProperty("media_type", type.name)
                setRequestProperty("Accept", "application/json")
                connectTimeout = 3000
                readTimeout = 3000
            }
            logVerbose("ProxyAddressResolver", "请求头设置完成，开始连接... (sdkVersion=2.1.3-beta1, vhost=${vhost ?: ""}, tokenSource=${if (token != null) "caller" else "generated"})")
            val responseCode = conn.responseCode
            logVerbose("ProxyAddressResolver", "HTTP 响应码: $responseCode")
            if (responseCode != 200) {
                // The error stream is closed unread, and a non-200 response ends as null.
                conn.errorStream?.close()
                logWarn("ProxyAddressResolver", "HTTP 请求失败，响应码: $responseCode")
                null
            } else {
                val inputStream = conn.inputStream
                val body = inputStream.bufferedReader().use { it.readText() }
                logVerbose("ProxyAddressResolver", "HTTP 响应内容: $body")
                body
            }
        } finally {
            conn?.disconnect()
        }
        if (response.isNullOrEmpty()) {
            return null
        }
        logVerbose("ProxyAddressResolver", "开始解析JSON响应...")
        return try {
            val json = JSONObject(response)
            val ip = json.optString("ip", "").trim()
            val nodeSource = json.optString("node_source", "").trim()
            val serverType = parseNodeSource(nodeSource)
            if (ip.isNotEmpty()) {
                // An unknown node_source still yields a node that carries UNKNOWN and the raw
                // text.
                if (serverType == MediaServerType.UNKNOWN) {
                    logInfo("ProxyAddressResolver", "未知 node_source: $nodeSource，按 ZLMediaKit 路由兼容处理")
                }
                logVerbose("ProxyAddressResolver", "解析到节点: ip=$ip, node_source=${serverType.value}")
                ResolvedNode(ip, serverType, nodeSource)
            } else {
                logInfo("ProxyAddressResolver", "JSON响应中未找到 'ip' 字段")
                null
            }
        } catch (e: Exception) {
            logWarnWithThrowable("ProxyAddressResolver", "JSON解析异常: ${e.message}", e)
            null
        }
    }

    /**
     * Runs ResolveNodeTask on Dispatchers.IO and returns only the resolved IP, or null when the
     * task yields no node.
     */
    suspend fun resolveProxyAsync(
        context: Context,
        baseUrl: String,
        type: QoeSignalMode,
        vhost: String?
    ): String? {
        val result = withContext(Dispatchers.IO) {
            ResolveNodeTask(context, baseUrl, type, vhost, null).invoke(this)
        }
        return result?.ip
    }

    fun newPeerConnectionHolder(connection: PeerConnection): PeerConnectionHolder {
        // incrementAndGet gives each new holder an epoch one above the last one handed out by this
        // counter.
        val epochId = PeerConnectionHolder.epochCounter.incrementAndGet()
        return PeerConnectionHolder(connection, epochId)
    }

    // Lazily creates the shared instance with double-checked locking.
    // The process-wide NetworkStateManager (same as NetworkStateManager.getInstance()).
    fun sharedRegistry(): NetworkStateManager {
        val current = NetworkStateManager.instance
        if (current == null) {
            return synchronized(this) {
                // The instance is read again under the lock, so two racing callers still end up
                // with the same one.
                NetworkStateManager.instance ?: NetworkStateManager().also { NetworkStateManager.instance = it }
            }
        }
        return current
    }

    /**
     * Caps the output fps at the candidate's range top, picks the capture fps the camera runs at,
     * and tags reason with the case taken. For a 15–30 range, target 60 gives output 30, capture
     * 30 and "_cap_output". Target 24 gives 24, 30 and "_boost_capture". Target 10 gives 10, 15
     * and "_raise_capture". Target 15 gives 15 and 15, with reason unchanged.
     */
    fun buildCaptureConfig(
        candidate: CameraFormatCandidate,
        targetFps: Int,
        reason: String
    ): CameraCaptureDecision {
        val minFps = candidate.lowerBound()
        val maxFps = candidate.upperBound()
        val normalizedTarget = targetFps.coerceAtLeast(1)
        val finalOutputFps = when {
            normalizedTarget > maxFps -> maxFps
            else -> normalizedTarget
        }
        val captureFps = when {
            finalOutputFps < minFps -> minFps
            finalOutputFps == minFps -> finalOutputFps
            // A rate strictly inside the range runs the camera at its maximum, while output keeps
            // the lower rate.
            finalOutputFps in (minFps + 1) until maxFps -> maxFps
            else -> finalOutputFps
        }
        val normalizedReason = when {
            finalOutputFps < minFps -> "${reason}_raise_capture"
            finalOutputFps < targetFps -> "${reason}_cap_output"
            finalOutputFps in (minFps + 1) until maxFps -> "${reason}_boost_capture"
            else -> reason
        }
        return CameraCaptureDecision(
            width = candidate.width,
            height = candidate.height,
            captureFps = captureFps,
            outputFps = finalOutputFps,
            rangeMinFps = minFps,
            rangeMaxFps = maxFps,
            reason = normalizedReason
        )
    }

    /** The last tie-breaker of the camera-format order (ChainedComparator): the candidate's area. */
    @JvmStatic
    fun sortKey(candidate: CameraFormatCandidate): Long = candidate.area()

    fun CameraFormatCandidate.area(): Long {
        // Widening to Long before multiplying keeps large dimensions from overflowing Int;
        // 1920×1080 gives 2073600.
        return (width.toLong()) * height.toLong()
    }

    fun CameraFormatCandidate.upperBound(): Int {
        // Taking the larger of the two handles a swapped range: min 30 and max 15 give 30, and a
        // 0..0 range gives 1.
        return maxOf(maxFps, minFps).coerceAtLeast(1)
    }

    fun CameraFormatCandidate.lowerBound(): Int {
        val upper = upperBound()
        return minFps.coerceAtLeast(1).coerceAtMost(upper)
    }

    @JvmStatic
    fun CameraFormatCandidate.classify(targetFps: Int): Int {
        val lower = lowerBound()
        val upper = upperBound()
        return when {
            lower == upper && upper == targetFps -> 0
            targetFps in (lower + 1) until upper -> 1
            targetFps == upper -> 2
            targetFps == lower -> 3
            targetFps < lower -> 4
            targetFps < upper -> 5
            else -> 6
        }
    }
}

/** [WhipHelper.logInfo] as the package's top-level call. */
internal fun logInfo(tag: String, message: String) = WhipHelper.logInfo(tag, message)

/** [WhipHelper.logDebug] as the package's top-level call. */
internal fun logDebug(tag: String, message: String) = WhipHelper.logDebug(tag, message)
