package app.common

/** Makes a value safe to send as an HTTP header value. */
object HeaderValues {
    /**
     * Keeps printable ASCII only: control characters (CR and LF included) and non-ASCII characters
     * are dropped, and the result is trimmed, so a value can never split or corrupt a header line.
     */
    @JvmStatic
    fun sanitize(value: String): String {
        val builder = StringBuilder(value.length)
        for (ch in value) {
            if (ch in ' '..'~') builder.append(ch)
        }
        return builder.toString().trim()
    }
}
