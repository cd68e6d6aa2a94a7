package app.rtsp

/** RTSP header names (RFC 2326 and RFC 7826) in their standard spelling. */
object HeaderNames {
    private val STANDARD = listOf(
        "Accept", "Allow", "Authorization", "Bandwidth", "Blocksize", "Cache-Control", "Connection",
        "Content-Base", "Content-Encoding", "Content-Language", "Content-Length", "Content-Location",
        "Content-Type", "CSeq", "Date", "Expires", "Location", "Proxy-Authenticate", "Proxy-Require",
        "Public", "Range", "RTP-Info", "RTCP-Interval", "Scale", "Session", "Speed", "Supported",
        "Timestamp", "Transport", "User-Agent", "Via", "WWW-Authenticate",
    )

    /** The standard spelling of [name], matched ignoring case; an unknown name is returned as given. */
    @JvmStatic
    fun toStandardName(name: String): String {
        for (standard in STANDARD) {
            if (standard.equals(name, ignoreCase = true)) {
                return standard
            }
        }
        return name
    }
}
