package codec

/**
 * Remembers the last video and audio codec names reported for a QoE session (starting from the
 * configured video codec) and writes them into each outgoing record. A null or blank update leaves
 * the known codec as it is.
 */
class CodecTracker(initialVideoCodec: String?) {
    @Volatile
    private var videoCodec: String? = initialVideoCodec?.takeIf { it.isNotBlank() }

    @Volatile
    private var audioCodec: String? = null

    fun update(videoCodec: String?, audioCodec: String?) {
        if (!videoCodec.isNullOrBlank()) this.videoCodec = videoCodec
        if (!audioCodec.isNullOrBlank()) this.audioCodec = audioCodec
    }

    /** Sets "videoCodec" and "audioCodec" in [fields] to the known codecs; unknown ones are left out. */
    fun applyTo(fields: MutableMap<String, Any?>) {
        videoCodec?.let { fields["videoCodec"] = it }
        audioCodec?.let { fields["audioCodec"] = it }
    }
}
