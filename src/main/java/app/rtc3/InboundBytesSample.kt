package app.rtc3

/**
 * Bytes received so far on the inbound RTP streams of one peer connection. label names the media
 * counted ("V", "A" or "VA"), and totalBytes is videoBytes plus audioBytes.
 */
data class InboundBytesSample(
    val label: String,
    val totalBytes: Long,
    val videoBytes: Long,
    val audioBytes: Long,
)
