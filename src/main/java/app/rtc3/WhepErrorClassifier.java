/*
 * Maps a failed WHEP HTTP response to a WhepHttpFailure. For 401 and 403 it uses the response
 * body, the HTTP date or the local clock to decide whether the rejection means an expired token,
 * an unknown stream or a plain auth failure. It also reports the seconds left until expiry. Codes
 * 408 and 429, other 4xx codes, and every other status each get fixed classifications.
 */
package app.rtc3;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import unnamed.StringFormat;

public final class WhepErrorClassifier {

    public static final List<String> expiredKeywords = java.util.Collections.singletonList("expired");
    public static final List<String> streamNotFoundKeywords = java.util.Arrays.asList("invalid stream", "stream not found", "no such stream", "stream_not_found", "invalid_stream");
    public static final Set<String> authSignals = kotlin.collections.SetsKt.setOf(new String[]{"HTTP_RESPONSE_BODY", "HTTP_DATE", "LOCAL_CLOCK_CONFIDENT"});

    public static WhepHttpFailure classifyFailure(int statusCode, String responseBody,
            Long httpDateEpochSeconds, Long expireEpochSeconds, int defaultMask) {
        // The 4 flag in defaultMask discards the HTTP date, so the checks below fall back to the
        // local clock.
        Long httpDate = (defaultMask & 4) != 0 ? null : httpDateEpochSeconds;
        long nowSeconds = System.currentTimeMillis() / 1000L;
        String bodySafe = responseBody == null ? "" : responseBody;
        String bodyLower = bodySafe.toLowerCase(Locale.US);

        switch (statusCode) {
            case 401:
            case 403: {
                long reference = httpDate != null ? httpDate.longValue() : nowSeconds;
                Integer delta = null;
                if (expireEpochSeconds != null) {
                    // delta is expiry minus the reference time, clamped into int range. For
                    // example, expiry 1000 with reference 900 gives 100, and an expiry 50 seconds
                    // in the past gives -50.
                    int raw = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, expireEpochSeconds.longValue() - reference));
                    delta = raw;
                }

                boolean hasExpired = false;
                for (String keyword : expiredKeywords) {
                    if (bodyLower.contains(keyword)) {
                        hasExpired = true;
                        break;
                    }
                }
                boolean unknownStream = false;
                for (String keyword : streamNotFoundKeywords) {
                    if (bodyLower.contains(keyword)) {
                        unknownStream = true;
                        break;
                    }
                }

                // Checks run in priority order: body keywords first, then an HTTP date at or after
                // expiry, then, when there is no HTTP date, a local clock more than 120 seconds
                // past expiry. For example, an expiry at now-300 gives LOCAL_CLOCK_CONFIDENT,
                // while now-60 stays HTTP_STATUS.
                String classificationSource;
                if (hasExpired || unknownStream) {
                    classificationSource = "HTTP_RESPONSE_BODY";
                } else if (httpDate != null && (expireEpochSeconds != null && httpDate >= expireEpochSeconds)) {
                    classificationSource = "HTTP_DATE";
                } else if (httpDate == null && (expireEpochSeconds != null && nowSeconds - expireEpochSeconds > 120L)) {
                    classificationSource = "LOCAL_CLOCK_CONFIDENT";
                } else {
                    classificationSource = "HTTP_STATUS";
                }

                String errorCode;
                if (hasExpired) {
                    errorCode = "token_expired";
                } else if (unknownStream) {
                    errorCode = "stream_not_found";
                } else if (!authSignals.contains(classificationSource)) {
                    errorCode = "auth_failed";
                } else {
                    errorCode = "token_expired";
                }

                // Every 401/403 outcome except stream_not_found is reported as AUTH_REJECTED.
                String detailCode = errorCode.equals("stream_not_found") ? "STREAM_NOT_FOUND" : "AUTH_REJECTED";
                return new WhepHttpFailure(errorCode, true, classificationSource, detailCode, delta);
            }

            case 408:
            case 429:
                return new WhepHttpFailure(
                        StringFormat.concat(statusCode, "whep_http_"),
                        statusCode == 408 ? "HTTP_REQUEST_TIMEOUT" : "HTTP_TOO_MANY_REQUESTS",
                        false);

            default:
                // Other 4xx codes get a status-specific code; 5xx and any status outside 400-499
                // fall through to the generic server error.
                if (400 <= statusCode && statusCode < 500) {
                    return new WhepHttpFailure(StringFormat.concat(statusCode, "whep_http_"), "HTTP_CLIENT_ERROR", true);
                }
                return new WhepHttpFailure("whep_server_error", false, "HTTP_STATUS", "HTTP_SERVER_ERROR", null);
        }
    }
}
