/*
 * Adds random jitter to retry delays, lists reserved error code strings and scrubs reported
 * values. Scrubbing masks URLs, bearer tokens, ICE candidate lines and SDP openings, caps strings
 * at 256 characters and recurses into maps, iterables and arrays.
 */
package qoe

import java.util.concurrent.ThreadLocalRandom
import java.util.regex.Pattern

object QoeUtil {
    /**
     * The second argument is an absolute amount, clamped to 0..delay-1 so the result stays
     * positive, e.g. delay 1000 and 200 give 800..1200, and delay 50 and 200 give 1..99.
     */
    internal fun withJitter(delay: Long, maxJitterPercent: Long): Long {
        if (delay <= 0L) return 0L
        val range = maxJitterPercent.coerceIn(0L, (delay - 1L).coerceAtLeast(0L))
        if (range == 0L) return delay
        val offset = ThreadLocalRandom.current().nextLong(-range, range + 1L)
        return delay + offset
    }

    val reservedFields: Set<String> = setOf(
        "AUTH_FAILED",
        "AUTH_REFRESH_REQUIRED",
        "TOKEN_EXPIRED",
        "TOKEN_INVALID",
        "TOKEN_MISSING",
        "TOKEN_TYPE_MISMATCH",
        "TOKEN_IDENTITY_MISMATCH",
        "JOIN_FORBIDDEN",
        "CALL_FULL",
        "CALL_TYPE_MISMATCH",
        "CALLER_CONFLICT",
        "ROLE_INVALID",
        "CALL_INVALID",
        "CALL_NOT_FOUND",
        "CALL_FAILED",
        "MEDIA_NODE_UNAVAILABLE",
        "MEDIA_TOKEN_UNAVAILABLE",
        "SIGNALING_UNAVAILABLE",
        "SIGNALING_FAILED",
        "SIGNALING_DISCONNECTED",
        "SIGNALING_CLOSED",
        "SIGNALING_TIMEOUT",
        "KICKED",
        "CHANNEL_DISMISSED",
        "DUPLICATE_LOGIN",
        "ICE_FAILED",
        "ICE_RESTART_TIMEOUT",
        "ICE_REBUILD_FAILED",
        "ICE_CANDIDATE_ERROR",
        "SDP_CREATE_FAILED",
        "SDP_SET_FAILED",
        "LOCAL_PUBLISH_FAILED",
        "REMOTE_SUBSCRIBE_FAILED",
        "CAPTURE_RECOVERY_PENDING",
        "REMOTE_STREAM_LOST",
        "RTC_INITIALIZATION_FAILED",
        "RECONNECT_FAILED",
        "NETWORK_UNAVAILABLE",
        "NETWORK_DOWN",
        "STREAM_NOT_FOUND",
        "STREAM_NAME_REJECTED",
        "CONNECTION_REJECTED",
        "RTMP_CONNECTION_CLOSED",
        "RTMP_PEER_CLOSED",
        "RTMP_IO_ERROR",
        "DNS_FAILED",
        "CONNECT_FAILED",
        "CONNECT_TIMEOUT",
        "URL_INVALID",
        "UNSUPPORTED",
        "WHIP_SERVER_ERROR",
        "WHEP_SERVER_ERROR",
        "WHIP_EMPTY_ANSWER",
        "WHEP_EMPTY_ANSWER",
        "WHIP_NETWORK_ERROR",
        "WHEP_NETWORK_ERROR",
        "WHIP_FAILED",
        "SOURCE_RESOLVE_FAILED",
        "PLAYBACK_FAILED",
        "SERVICE_BIND_TIMEOUT",
        "INVALID_STATE",
        "INITIALIZATION_FAILED",
        "RECONFIGURATION_FAILED",
        "INTERNAL_ERROR"
    )
    /**
     * Matches codes such as WHIP_HTTP_503: WHIP or WHEP followed by a three-digit status from 100
     * to 599.
     */
    private val httpCategoryCodePattern = Pattern.compile("^(WHIP|WHEP)_HTTP_[1-5][0-9]{2}$")

    /**
     * A scheme followed by :// runs until whitespace, a comma, a semicolon, a quote or a
     * parenthesis, whether ASCII or full-width.
     */
    private val sensitiveUrlPattern = Regex("(?i)\\b[a-z][a-z0-9+.\\-]*://[^\\s,;\"'）)]+")

    private val bearerTokenPattern = Regex("(?i)\\bBearer\\s+[^\\s,;\"'）)]+")

    private val iceCandidatePattern = Regex("(?i)a=candidate[^\\r\\n]*")

    /**
     * Replaces only v=0 and its line break, so the following SDP lines remain in the text.
     */
    private val sdpMaterialPattern = Regex("v=0(\\r\\n|\\n|\\r)")

    /**
     * URLs are masked before bearer tokens, and truncation comes after every replacement. Map
     * entries with non-string keys or null sanitized values are dropped, and iterables and arrays
     * become lists with nulls removed.
     */
    fun sanitize(value: Any?): Any? = when (value) {
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) text
            else {
                val sanitized = sensitiveUrlPattern.replace(text, "<url>")
                val secured = bearerTokenPattern.replace(sanitized, "<bearer-token>")
                val compactCandidate = iceCandidatePattern.replace(secured, "<ice-candidate>")
                val compactSdp = sdpMaterialPattern.replace(compactCandidate, "<sdp>")
                compactSdp.take(256)
            }
        }
        is Map<*, *> -> value.entries.mapNotNull { (key, nested) ->
            val stringKey = key as? String ?: return@mapNotNull null
            stringKey to (sanitize(nested) ?: return@mapNotNull null)
        }.toMap()
        is Iterable<*> -> value.mapNotNull { sanitize(it) }
        is Array<*> -> value.mapNotNull { sanitize(it) }
        else -> value
    }
}
