package app.timeline

/** URL rewriting for WHEP play requests (WhepPlayJob). */
object ResultUtils {
    private const val PSEUDO_SCHEME = "webrtc://"

    /** Only a URL in the webrtc:// form is rewritten, and never when the request asks for the exact URL. */
    fun shouldRewrite(url: String, forceExactUrl: Boolean): Boolean =
        !forceExactUrl && url.startsWith(PSEUDO_SCHEME, ignoreCase = true)

    /** Turns webrtc://host/path into https://host/path; any other URL is returned unchanged. */
    fun rewriteUrl(url: String): String =
        if (url.startsWith(PSEUDO_SCHEME, ignoreCase = true)) "https://" + url.substring(PSEUDO_SCHEME.length) else url
}
