/*
 * Holds one sampled set of WebRTC statistics, including RTT, relay protocol, codecs, byte totals
 * and kbps rates. The rates sit next to intervalMs, and the snapshot also carries loss ratios,
 * frame, freeze and interruption counts, and decoder details. All constructor values are
 * read-only. The only mutable part is the render marker declared in the class body.
 */
package app.rtc3

import render.RenderPending

data class RtcStatsSnapshot(
    val transportRttMs: Double?,
    val relayProtocol: String?,

    val audioCodec: String?,
    val videoCodec: String?,

    val txAudioBytes: Long,
    val txVideoBytes: Long,
    val rxAudioBytes: Long,
    val rxVideoBytes: Long,

    val sentFps: Double?,
    val sentWidth: Int?, val sentHeight: Int?,

    val recvFps: Double?,
    val recvWidth: Int?, val recvHeight: Int?,

    val txAudioKbps: Double,
    val txVideoKbps: Double,
    val rxAudioKbps: Double,
    val rxVideoKbps: Double,

    val intervalMs: Long,

    val uplinkLoss: Double,
    val downlinkLoss: Double,
    val downlinkResidualLoss: Double,

    val framesEncoded: Long?,
    val framesDecoded: Long?,
    val freezeCount: Long?,
    val totalFreezesDurationMs: Long?,
    val interruptionCount: Long?,
    val totalInterruptionDurationMs: Long?,

    val videoDecoder: String?,
    val isHardwareDecode: Boolean?,
) {
    /**
     * This property is declared in the class body, outside the constructor, so equals, hashCode
     * and copy leave it out. Each copy gets a fresh RenderPending.
     */
    var pending: RenderPending? = RenderPending()

    /**
     * Lists every constructor field under the name UURTCStats and leaves out pending.
     */
    override fun toString(): String =
        "UURTCStats(transportRttMs=$transportRttMs, relayProtocol=$relayProtocol, audioCodec=$audioCodec, " +
            "videoCodec=$videoCodec, txAudioBytes=$txAudioBytes, txVideoBytes=$txVideoBytes, " +
            "rxAudioBytes=$rxAudioBytes, rxVideoBytes=$rxVideoBytes, sentFps=$sentFps, sentWidth=$sentWidth, " +
            "sentHeight=$sentHeight, recvFps=$recvFps, recvWidth=$recvWidth, recvHeight=$recvHeight, " +
            "txAudioKbps=$txAudioKbps, txVideoKbps=$txVideoKbps, rxAudioKbps=$rxAudioKbps, " +
            "rxVideoKbps=$rxVideoKbps, intervalMs=$intervalMs, uplinkLoss=$uplinkLoss, " +
            "downlinkLoss=$downlinkLoss, downlinkResidualLoss=$downlinkResidualLoss, " +
            "framesEncoded=$framesEncoded, framesDecoded=$framesDecoded, freezeCount=$freezeCount, " +
            "totalFreezesDurationMs=$totalFreezesDurationMs, interruptionCount=$interruptionCount, " +
            "totalInterruptionDurationMs=$totalInterruptionDurationMs, videoDecoder=$videoDecoder, " +
            "isHardwareDecode=$isHardwareDecode)"
}
