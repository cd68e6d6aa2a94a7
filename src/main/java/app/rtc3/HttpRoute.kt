package app.rtc3

/**
 * publicUrl defaults to url when only url is given.
 */
data class HttpRoute(val url: String, val hostHeader: String? = null,
                     val publicUrl: String = url) {
    /** The public URL without its query, safe for logs since tokens travel in the query. */
    fun displayUrl(): String = publicUrl.substringBefore('?')
}
