package app.rtc3

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.UnknownServiceException

/**
 * Turns the OkHttp outcome of one config GET into a ConfigResult for the dispatcher: a failure
 * (cancelled or cleartext-blocked where that applies) or the status code with at most 64 KiB of
 * body text and the time since startNanos.
 */
internal class FetchCallback(
    private val handler: (ConfigResult) -> Unit,
    private val startNanos: Long,
    private val fetcher: HttpFetcher,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Android refuses plain HTTP without a network security exception with an
        // UnknownServiceException whose message names CLEARTEXT.
        val cleartextBlocked = e is UnknownServiceException && (e.message ?: "").contains("CLEARTEXT", true)
        handler(FetchFailure(e.message, cleartextBlocked = cleartextBlocked, cancelled = call.isCanceled()))
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val bodyAndOversize = HttpFetcher.readBodyLimited(fetcher, it.body)
            val tookMs = (System.nanoTime() - startNanos) / 1_000_000L
            handler(FetchResponse(tookMs, it.code, bodyAndOversize.first as String?, bodyAndOversize.second as Boolean))
        }
    }
}
