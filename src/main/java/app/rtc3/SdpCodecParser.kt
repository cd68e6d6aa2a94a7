/*
 * Extracts the video codec names offered in an SDP text, tracking which m-section each line
 * belongs to.
 */
package app.rtc3

internal object SdpCodecParser {
    private val ignoredCodecs =
        setOf("rtx", "red", "ulpfec", "flexfec-03")

    /**
     * Returns null for a blank SDP or one with no video section, and an empty set when any video
     * m-line has port 0. Otherwise it returns the lowercased rtpmap names from all video sections
     * in first-seen order, leaving out the ignored formats.
     */
    fun parseVideoCodecs(sdp: String?): Set<String>? {
        if (sdp.isNullOrBlank()) return null
        val codecs = linkedSetOf<String>()
        var inVideo = false
        var hasVideo = false
        var hasRejectedVideo = false
        sdp.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.startsWith("m=")) {
                inVideo = line.startsWith("m=video")
                if (inVideo) {
                    hasVideo = true
                    val fields = line.split(' ')
                    // Port 0 marks a rejected section, and one such section empties the whole
                    // result even when other video sections list codecs.
                    if (fields.getOrNull(1) == "0") hasRejectedVideo = true
                }
                return@forEach
            }
            if (!inVideo || !line.startsWith("a=rtpmap:")) return@forEach
            val payload = line.substringAfter(' ', "")
            // For example, "a=rtpmap:96 H264/90000" yields "h264". A payload with no slash is used
            // whole.
            val codec = payload.substringBefore('/', payload).lowercase()
            if (codec.isNotEmpty() && codec !in ignoredCodecs) codecs.add(codec)
        }
        if (!hasVideo) return null
        return if (hasRejectedVideo) emptySet() else codecs
    }
}
