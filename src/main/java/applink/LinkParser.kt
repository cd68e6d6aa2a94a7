/*
 * Extracts a payload from a link. An http or https link is returned whole. Any other scheme is
 * searched in its query, then its fragment, for the first non-blank value under payloadKeys. The
 * result is null when the link is empty, has no scheme, or has no matching key.
 */
package applink

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Priority order: with both data=x and bindData=y present, y is returned.
 */
val payloadKeys = listOf("bindData", "data", "payload", "link", "url")
val schemePattern = Regex("^([A-Za-z][A-Za-z0-9+.\\-]*):")

internal fun extractPayload(rawLink: String): String? {
    val link = rawLink.trim()
    if (link.isEmpty()) return null
    // Text without a leading scheme, such as "open/path", yields null.
    val schemeMatch = schemePattern.find(link) ?: return null
    val scheme = schemeMatch.groupValues[1].lowercase()
    if (scheme == "http" || scheme == "https") return link

    queryPayload(link.substringAfter('?', missingDelimiterValue = "").takeIf { '?' in link }
        ?.substringBefore('#'))?.let { return it }
    queryPayload(link.substringAfter('#', missingDelimiterValue = "").takeIf { '#' in link })
        ?.let { return it }
    return null
}

private fun queryPayload(query: String?): String? {
    if (query.isNullOrBlank()) return null
    val values = mutableMapOf<String, String>()
    query.split('&').forEach { part ->
        val separator = part.indexOf('=')
        // Skips parts with no '=' or with an empty key, such as "=v".
        if (separator <= 0) return@forEach
        val key = part.substring(0, separator).decodeOrRaw()
        // For a repeated key, the first occurrence wins.
        if (key !in values) {
            values[key] = part.substring(separator + 1).decodeOrRaw()
        }
    }
    return payloadKeys.firstNotNullOfOrNull { key -> values[key]?.takeIf { it.isNotBlank() } }
}

/**
 * URLDecoder turns '+' into a space; malformed escapes such as "%zz" make it throw, and the raw
 * text is kept.
 */
private fun String.decodeOrRaw(): String =
    runCatching { URLDecoder.decode(this, StandardCharsets.UTF_8.name()) }.getOrDefault(this)
