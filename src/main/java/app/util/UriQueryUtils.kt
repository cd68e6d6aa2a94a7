package app.util

import java.net.URI

/** Works on a URI's raw query as a list of still-encoded "key=value" parts. */
object UriQueryUtils {
    /** The non-empty '&'-separated parts of the raw query; empty when there is no query. */
    fun queryParts(uri: URI): List<String> =
        uri.rawQuery?.split('&')?.filter { it.isNotEmpty() } ?: emptyList()

    /** The URI's scheme, authority and raw path with [parts] as its query (none when empty); the fragment is dropped. */
    fun withQuery(uri: URI, parts: List<String>): String {
        val builder = StringBuilder()
        if (uri.scheme != null) builder.append(uri.scheme).append("://")
        builder.append(uri.rawAuthority ?: "").append(uri.rawPath ?: "")
        if (parts.isNotEmpty()) builder.append('?').append(parts.joinToString("&"))
        return builder.toString()
    }
}
