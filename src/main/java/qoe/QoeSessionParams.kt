/*
 * Describes one RTC call session for quality reporting: role, call and room identifiers, target
 * video settings, codec and network type. Session type and protocol are fixed to RTC values for
 * every instance. The hand-written hash and text form interleave these fields with stream, host
 * and audio slots that are always null.
 */
package qoe

data class QoeSessionParams(
    val role: String,
    val callType: String? = null,
    val roomId: String? = null,
    val userId: String? = null,
    val businessVhost: String? = null,
    val targetVideoFps: Int? = null,
    val targetVideoBitrateKbps: Int? = null,
    val targetVideoWidth: Int? = null,
    val targetVideoHeight: Int? = null,
    val videoCodec: String? = null,
    val networkType: NetworkType
) {
    /**
     * These two properties are declared in the class body, so the generated equals, copy and
     * componentN functions leave them out. They appear only in hashCode and toString.
     */
    val sessionType: SessionType = SessionType.RTC_CALL
    val protocol: String = "RTC"

    // streamId, mediaHost, targetAudioBitrateKbps and audioCodec are always null
    // but still take part in hashCode and toString.
    override fun hashCode(): Int {
        var result = sessionType.hashCode()
        result = 31 * result + protocol.hashCode()
        result = 31 * result + role.hashCode()
        result = 31 * result + (callType?.hashCode() ?: 0)
        result = 31 * result + (roomId?.hashCode() ?: 0)
        result = 31 * result + (userId?.hashCode() ?: 0)
        // This is the streamId slot. Multiplying by 31 and adding nothing matches hashing a null
        // value as 0. The same holds at the mediaHost, targetAudioBitrateKbps and audioCodec slots
        // below.
        result = 31 * result
        result = 31 * result + (businessVhost?.hashCode() ?: 0)
        result = 31 * result
        result = 31 * result + (targetVideoFps?.hashCode() ?: 0)
        result = 31 * result + (targetVideoBitrateKbps?.hashCode() ?: 0)
        result = 31 * result + (targetVideoWidth?.hashCode() ?: 0)
        result = 31 * result + (targetVideoHeight?.hashCode() ?: 0)
        result = 31 * result
        result = 31 * result + (videoCodec?.hashCode() ?: 0)
        result = 31 * result
        result = 31 * result + networkType.hashCode()
        return result
    }

    override fun toString(): String =
        "QoeSessionParams(sessionType=$sessionType, protocol=$protocol, role=$role, callType=$callType" +
            ", roomId=$roomId, userId=$userId, streamId=null, businessVhost=$businessVhost, mediaHost=null" +
            ", targetVideoFps=$targetVideoFps, targetVideoBitrateKbps=$targetVideoBitrateKbps" +
            ", targetVideoWidth=$targetVideoWidth, targetVideoHeight=$targetVideoHeight" +
            ", targetAudioBitrateKbps=null, videoCodec=$videoCodec, audioCodec=null, networkType=$networkType)"
}
