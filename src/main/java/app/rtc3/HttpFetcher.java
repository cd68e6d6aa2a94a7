package app.rtc3;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

/**
 * Builds one client at construction and reuses it for every fetch; the timeouts apply to every
 * call made through it.
 */
public final class HttpFetcher {

    public final OkHttpClient client;

    public HttpFetcher() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(3L, unit);
        builder.readTimeout(3L, unit);
        // Five seconds for the whole call; the builder validates it and stores it as milliseconds,
        // throwing on a negative or oversized value.
        builder.callTimeout(5L, unit);
        this.client = new OkHttpClient(builder);
    }

    /**
     * Reads the body as text when it holds at most 65536 bytes; the flag is true when the body is larger.
     */
    public static final kotlin.Pair readBodyLimited(HttpFetcher fetcher, ResponseBody responseBody) {
        okio.BufferedSource source;
        Object result;
        kotlin.Pair keyValuePair;
        // A missing body or source gives the same (null, FALSE) pair as a failed read.
        if (responseBody == null || (source = responseBody.source()) == null) {
            return new kotlin.Pair(null, Boolean.FALSE);
        }
        try {
            // Asks for one byte past the 64 KiB limit, so an oversized body is detected without
            // reading the whole stream.
            source.request(65537L);
            if (source.getBuffer().size() > 65536L) {
                result = new kotlin.Pair(null, Boolean.TRUE);
            } else {
                result = new kotlin.Pair(responseBody.string(), Boolean.FALSE);
            }
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        // A wrapped failure is turned into (null, FALSE), just like a missing body.
        keyValuePair = new kotlin.Pair(null, Boolean.FALSE);
        if (result instanceof kotlin.Result.Failure) {
            return keyValuePair;
        }
        return (kotlin.Pair) result;
    }
}
