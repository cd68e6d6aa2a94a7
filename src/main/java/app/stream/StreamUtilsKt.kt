/*
 * Builds play URLs for a media server and can append access-token query parameters to them,
 * alongside small stand-alone helpers. buildWhepUrls passes the fixed segment "whep" to buildUrls.
 * buildUrls calls buildPlayUrl for the primary host and possibly a backup host, then wraps the
 * results in an HttpRoute. withAuthToken can then copy that route with token parameters added to
 * both url and publicUrl. The other helpers cover optional JSON reads, a saturating atomic
 * counter, span replacement, deep equality, sending a broadcast to each receiver, and hiding the
 * keyboard. Only addSaturating touches shared state, through a compare-and-set loop.
 */
package app.stream

import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import app.bridge2.DelegatingAdapter
import app.channel2.MessengerChannelApi2
import app.error.NetSupport
import app.error.TypedException
import app.media.util.MediaUtils
import app.rtc3.HttpRoute
import app.rtc3.MediaServerType
import token.TokenException
import broadcast.BroadcastException
import channel.ChannelConfig
import com.example.camera_kit.camera.activities.CameraActivity
import io.flutter.plugin.common.MessageCodec
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import state.ChannelSession

fun optNullableString(
    name: String,
    json: JSONObject
): String? {
    // An absent key and an explicit JSON null both give null, so callers cannot tell them apart.
    return if (!json.has(name) || json.isNull(name)) null else json.getString(name)
}

fun AtomicLong.addSaturating(
    delta: Long
): Long {
    // Retries whenever another thread changes the value between get and compareAndSet. It returns
    // the value seen before the add and stops adding once Long.MAX_VALUE is stored.
    while (true) {
        val old = get()

        if (old == Long.MAX_VALUE) {
            return old
        }

        val next = saturatedAdd(old, delta)

        if (compareAndSet(old, next)) {
            return old
        }
    }
}

fun saturatedAdd(
    a: Long,
    b: Long
): Long {
    // A sum past Long.MAX_VALUE wraps negative and is clamped, e.g. Long.MAX_VALUE - 1 plus 5
    // gives Long.MAX_VALUE.
    val result = a + b

    return when {
        result < 0L -> Long.MAX_VALUE
        else -> result
    }
}

fun SpannableStringBuilder.setExclusiveSpan(
    span: Any,
    start: Int,
    end: Int
) {
    val spanClass = span.javaClass

    // Removes only spans of the same class with exactly this range and exclusive-exclusive flags.
    // Repeated calls therefore replace rather than stack, while overlapping or differently flagged
    // spans stay.
    getSpans(start, end, spanClass).forEach { existing ->
        val sameRange = getSpanStart(existing) == start &&
            getSpanEnd(existing) == end &&
            getSpanFlags(existing) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE

        if (sameRange) {
            removeSpan(existing)
        }
    }

    setSpan(
        span,
        start,
        end,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
}

fun HttpRoute.withAuthToken(
    rawToken: String?,
    streamDomain: String?,
    serverType: MediaServerType
): HttpRoute {
    // A TokenException becomes null, which leads to the unchanged route being returned.
    val tokenInfo = rawToken
        ?.let { token ->
            try {
                MediaUtils.parseAccessToken(token)
            } catch (e: TokenException) {
                null
            }
        }

    val expireTime = tokenInfo?.expireEpochSecond
    // A token that fails to parse is already null here (parseAccessToken throws).
    val accessToken = tokenInfo
        ?.authToken
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    val q = when {
        // A missing token or expiry returns the route unchanged. A non-positive expiry does the
        // same through the elvis return below.
        accessToken == null || expireTime == null -> null
        else -> {
            val expireTimeSeconds = expireTime.takeIf { it > 0L }
                ?: return this

            val queryParams = buildMap {
                put("t", expireTimeSeconds.toString())
                put("token", accessToken)

                // vhost is added only for non-NGINX servers with a non-blank stream domain;
                // otherwise only t and token are added.
                if (serverType != MediaServerType.NGINX) {
                    streamDomain
                        ?.takeIf(String::isNotBlank)
                        ?.let { put("vhost", it) }
                }
            }

            queryParams
        }
    }

    if (q == null) {
        return this
    }

    // The same parameters go onto both URLs, so url and publicUrl carry the same token.
    return copy(
        url = NetSupport.addQueryParams(url, q),
        publicUrl = NetSupport.addQueryParams(publicUrl, q)
    )
}

fun appendQuery(
    baseUrl: String,
    rawQuery: String
): String {
    // A blank query returns baseUrl as is, so no bare separator is appended.
    if (rawQuery.isBlank()) {
        return baseUrl
    }

    // For example, "a?x=1" plus "y=2" gives "a?x=1&y=2", and "a" plus "y=2" gives "a?y=2".
    val separator = if (baseUrl.contains("?")) "&" else "?"

    return baseUrl + separator + rawQuery
}

fun buildUrls(
    host: String,
    backupHost: String?,
    appName: String,
    streamName: String,
    pathSegment: String,
    serverType: MediaServerType
): HttpRoute {
    // Non-NGINX servers get one URL from the untrimmed host, with no backup and no host header.
    if (serverType != MediaServerType.NGINX) {
        val url = buildPlayUrl(
            host,
            appName,
            streamName,
            pathSegment,
            serverType
        )

        return HttpRoute(url)
    }

    val primaryUrl = buildPlayUrl(
        host.trim(),
        appName,
        streamName,
        pathSegment,
        serverType
    )

    // A missing or blank backup host leaves hostHeader null and makes publicUrl equal the primary
    // URL. Otherwise the trimmed backup host is both the host header and the host of publicUrl.
    val resolvedBackupHost = backupHost
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    val backupUrl = resolvedBackupHost
        ?.let {
            buildPlayUrl(
                it,
                appName,
                streamName,
                pathSegment,
                serverType
            )
        }
        ?: primaryUrl

    return HttpRoute(
        url = primaryUrl,
        hostHeader = resolvedBackupHost,
        publicUrl = backupUrl
    )
}

fun buildPlayUrl(
    host: String,
    appName: String,
    streamName: String,
    pathSegment: String,
    serverType: MediaServerType
): String {
    // Ordinals 0 and 2 use the HTTP API endpoint, ordinal 1 a path-style URL.
    return when (serverType.ordinal) {
        0, 2 -> {
            val apiUrl = "http://$host/index/api/$pathSegment"

            val q = mapOf("app" to appName, "stream" to streamName)

            NetSupport.addQueryParams(apiUrl, q)
        }

        1 -> {
            val charset = StandardCharsets.UTF_8

            // URLEncoder turns spaces into "+", which are rewritten as %20 for the path, e.g.
            // "live app" becomes "live%20app".
            val escapedAppName = URLEncoder.encode(appName, charset.toString())
                .replace("+", "%20")

            val escapedStreamName = URLEncoder.encode(streamName, charset.toString())
                .replace("+", "%20")

            "http://$host/$pathSegment/$escapedAppName/$escapedStreamName"
        }

        else -> throw TypedException(false)
    }
}

fun buildWhepUrls(
    connectHost: String,
    backupHost: String?,
    appName: String,
    streamName: String,
    serverType: MediaServerType
): HttpRoute {
    return buildUrls(
        connectHost,
        backupHost,
        appName,
        streamName,
        "whep",
        serverType
    )
}

fun deepEquals(
    a: Any?,
    b: Any?
): Boolean {
    // Primitive and object arrays compare by content, and lists and maps recurse element by
    // element. Everything else falls back to ==.
    if (a is ByteArray && b is ByteArray) {
        return a.contentEquals(b)
    }

    if (a is IntArray && b is IntArray) {
        return a.contentEquals(b)
    }

    if (a is LongArray && b is LongArray) {
        return a.contentEquals(b)
    }

    if (a is DoubleArray && b is DoubleArray) {
        return a.contentEquals(b)
    }

    if (a is Array<*> && b is Array<*>) {
        return a.size == b.size &&
            a.indices.all { deepEquals(a[it], b[it]) }
    }

    if (a is List<*> && b is List<*>) {
        return a.size == b.size &&
            a.indices.all { deepEquals(a[it], b[it]) }
    }

    if (a is Map<*, *> && b is Map<*, *>) {
        // Equal sizes, plus every key of a being present in b with a deep-equal value, make the
        // maps equal.
        return a.size == b.size &&
            a.all { entry -> b.containsKey(entry.key) && deepEquals(entry.value, b[entry.key]) }
    }

    return a == b
}

fun messageCodec(): MessageCodec<Any?> {
    // Reads the lazily created codec and casts it without a type check.
    @Suppress("UNCHECKED_CAST")
    return MessengerChannelApi2.`messageCodec$delegate`.value as MessageCodec<Any?>
}

fun DelegatingAdapter(
    config: ChannelConfig,
    session: ChannelSession
): DelegatingAdapter {
    // The session comes before the config in the list given to the adapter.
    val list = listOf(config)

    return DelegatingAdapter(listOf(session) + list)
}

@Throws(BroadcastException::class)
fun sendBroadcastToReceivers(
    context: Context,
    intent: Intent
) {
    val packageManager = context.packageManager
    val queryFlags = 0
    // A null result is treated as no receivers, which throws below.
    val receivers = packageManager.queryBroadcastReceivers(intent, queryFlags).orEmpty()

    if (receivers.isEmpty()) {
        throw BroadcastException(
            "unable to resolve intent: ${intent.toString()}"
        )
    }

    // Each receiver gets its own copy of the intent, limited with setPackage to that receiver's
    // package, so the caller's intent is never modified.
    for (resolveInfo in receivers) {
        val copy = Intent(intent)

        if (resolveInfo != null) {
            copy.setPackage(resolveInfo.activityInfo.packageName)

            context.sendBroadcast(copy)
        }
    }
}

fun hideKeyboard(activity: CameraActivity) {
    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
        as InputMethodManager

    inputMethodManager.hideSoftInputFromWindow(
        (activity.currentFocus ?: View(activity)).windowToken,
        0
    )

    // This mode keeps the keyboard hidden when the window next gains focus. Clearing focus
    // afterwards removes the focus from any focused view.
    activity.window.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
    )

    activity.currentFocus?.clearFocus()
}
