package app.rtc3

import org.webrtc.RtpCapabilities

// Bound to a WhipClient; matches Opus codecs by name or MIME type.
internal class OpusCodecFilter(private val receiver: Any?) : (RtpCapabilities.CodecCapability) -> Boolean {
    /**
     * Matches "opus" by name in any case, or a MIME type like "audio/opus"; a null MIME type never
     * matches.
     */
    override fun invoke(capability: RtpCapabilities.CodecCapability): Boolean {
        // Throws ClassCastException when the receiver, including null, is not a WhipClient.
        receiver as WhipClient
        if (capability.name.equals("opus", ignoreCase = true)) {
            return true
        }
        val mimeType = capability.mimeType
        return mimeType != null && mimeType.endsWith("/opus", ignoreCase = true)
    }
}
