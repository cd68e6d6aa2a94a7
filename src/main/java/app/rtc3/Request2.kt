/*
 * A URL with an optional Host header; toString prints it under the name Request.
 */
package app.rtc3

data class Request2(
    val url: String,
    val hostHeader: String?,
) {
    override fun toString(): String = "Request(url=$url, hostHeader=$hostHeader)"
}
