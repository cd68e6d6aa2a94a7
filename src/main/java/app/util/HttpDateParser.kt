package app.util

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Reads an HTTP Date header (RFC 1123, e.g. "Tue, 15 Nov 1994 08:12:31 GMT") as epoch milliseconds. */
object HttpDateParser {
    /** Null for a missing or unparsable header. */
    fun parse(header: String?): Long? {
        val text = header?.trim()
        if (text.isNullOrEmpty()) return null
        return try {
            ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }
}
