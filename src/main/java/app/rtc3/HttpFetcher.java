package app.rtc3;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

/**
 * Builds one client at construction and reuses it for every fetch; the timeouts apply to every
 * call made through it.
 */
public final class HttpFetcher {

    public final OkHttpClient client;

    public HttpFetcher() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.a(3L);
        builder.b(3L, unit);
        // Five seconds, which checkDuration validates and stores as milliseconds; it throws on a
        // negative or oversized value.
        builder.v = Util.checkDuration("timeout", 5L, unit);
        this.client = new OkHttpClient(builder);
    }

    /**
     * Reads the body as text when it holds at most 65536 bytes; the flag is true when the body is larger.
     */
    public static final al.i_2 readBodyLimited(HttpFetcher fetcher, ResponseBody responseBody) {
        bn.i_2 source;
        Object result;
        al.i_2 keyValuePair;
        // A missing body or source gives the same (null, FALSE) pair as a failed read.
        if (responseBody == null || (source = responseBody.e()) == null) {
            return new al.i_2(null, Boolean.FALSE);
        }
        try {
            // Asks for one byte past the 64 KiB limit, so an oversized body is detected without
            // reading the whole stream.
            source.request(65537L);
            if (source.getBuffer().b > 65536L) {
                result = new al.i_2(null, Boolean.TRUE);
            } else {
                result = new al.i_2(responseBody.f(), Boolean.FALSE);
            }
        } catch (Throwable th) {
            result = rd.a_2.f(th);
        }
        // A wrapped failure is turned into (null, FALSE), just like a missing body.
        keyValuePair = new al.i_2(null, Boolean.FALSE);
        if (result instanceof al.j_2) {
            return keyValuePair;
        }
        return (al.i_2) result;
    }
}
