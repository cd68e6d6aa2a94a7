package app.rtc3

import app.rtc2.SdpMapper
import org.webrtc.IceCandidate

/**
 * Log helpers for SDP and ICE text. Addresses are masked before they reach a log line; the
 * per-line pieces are the SdpMapper kinds 10 to 18.
 */
object IceSdpUtils {
    /** Group 1 is the address of a "c=IN IP4 <address>" (or IP6) connection line. */
    @JvmField
    val connectionPattern: Regex = Regex("c=IN\\s+IP[46]\\s+([^\\s/]+)", RegexOption.IGNORE_CASE)

    /** Group 1 is the address, group 2 the port and group 3 the type of an ICE candidate line. */
    @JvmField
    val candidatePattern: Regex =
        Regex("candidate:\\S+\\s+\\d+\\s+\\S+\\s+\\d+\\s+(\\S+)\\s+(\\d+)\\s+typ\\s+(\\S+)", RegexOption.IGNORE_CASE)

    /** True for a blank address and for the IPv4/IPv6 "any" addresses. */
    @JvmStatic
    fun isUnspecifiedAddress(value: String): Boolean {
        val address = value.trim().removePrefix("[").removeSuffix("]")
        return address.isEmpty() || address == "0.0.0.0" || address.trim(':', '0').isEmpty()
    }

    /**
     * Keeps only the network part of an address: "192.168.1.20" gives "192.168.*.*", an IPv6
     * address keeps its first two groups, an mDNS name shows as "*.local". Blank gives null.
     */
    @JvmStatic
    fun maskAddress(address: String): String? {
        val value = address.trim().removePrefix("[").removeSuffix("]")
        if (value.isEmpty()) return null
        if (value.endsWith(".local", ignoreCase = true)) return "*.local"
        val v4 = value.split('.')
        if (v4.size == 4 && v4.all { part -> part.toIntOrNull() in 0..255 }) {
            return "${v4[0]}.${v4[1]}.*.*"
        }
        if (value.contains(':')) {
            val groups = value.split(':').filter { part -> part.isNotEmpty() }
            return groups.take(2).joinToString(":") + ":*"
        }
        // A host name keeps its last two labels.
        return "*." + value.split('.').takeLast(2).joinToString(".")
    }

    /** One line for an SDP: media sections, codecs and masked candidates. */
    @JvmStatic
    fun describeSdp(label: String, sdp: String?, remote: Boolean): String {
        val lines = (sdp ?: "").split('\n')
            .map { line -> SdpMapper(10).invoke(line) as String }
            .filter { line -> SdpMapper(11).invoke(line) as Boolean }
        val media = lines
            .filter { line -> SdpMapper(12).invoke(line) as Boolean }
            .map { line -> SdpMapper(13).invoke(line) as String }
            .filter { kind -> SdpMapper(14).invoke(kind) as Boolean }
        val codecs = lines
            .filter { line -> SdpMapper(15).invoke(line) as Boolean }
            .mapNotNull { line -> SdpMapper(16).invoke(line) as String? }
            .map { codec -> SdpMapper(17).invoke(codec) as String }
            .distinct()
        val candidates = lines.mapNotNull { line -> SdpMapper(18).invoke(line) as String? }.distinct()
        return "$label [${if (remote) "remote" else "local"}] lines=${lines.size} " +
            "media=$media codecs=$codecs candidates=$candidates"
    }

    /** One line for a local ICE candidate, with its address masked. */
    @JvmStatic
    fun describeCandidate(candidate: IceCandidate): String =
        "ICE candidate mid=${candidate.sdpMid} index=${candidate.sdpMLineIndex} " +
            "${SdpMapper(18).invoke("a=" + candidate.sdp) ?: "unparsed"}"

    /** The stream settings without keys or URLs. */
    @JvmStatic
    fun describeStreamSettings(config: StreamConfig): String =
        "${config.width}x${config.height}@${config.fps} video=${config.videoBitrate} " +
            "audio=${config.audioBitrate}/${config.audioSampleRate}/${config.audioChannelCount} " +
            "adaptive=${config.enableAdaptiveBitrate} range=${config.minVideoBitrateKbps}-${config.maxVideoBitrateKbps} " +
            "orientation=${config.orientation} audioOnly=${config.isAudioOnly}"
}
