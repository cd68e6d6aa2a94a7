package rtc

import render.RenderRate

/**
 * One call-statistics event for the session delegate (RtcSession.onStatsReport): the
 * transport, codecs, byte counters and video metrics of both directions, the loss rates in
 * percent (-1.0 when unknown) and the remote render rate.
 */
class RtcStatsReport(
    val rttMs: Double?,
    val mediaTransport: String?,
    val audioCodec: String?,
    val videoCodec: String?,
    val uplinkAudioBytesSent: Long,
    val uplinkVideoBytesSent: Long,
    val downlinkAudioBytesReceived: Long,
    val downlinkVideoBytesReceived: Long,
    val sendFps: Double?,
    val sendWidth: Int?,
    val sendHeight: Int?,
    val receiveFps: Double?,
    val receiveWidth: Int?,
    val receiveHeight: Int?,
    val sendVideoKbps: Double,
    val sendAudioKbps: Double,
    val receiveVideoKbps: Double,
    val receiveAudioKbps: Double,
    val intervalMs: Long,
    val uplinkLossPct: Double,
    val downlinkResidualLossPct: Double,
    val downlinkLossPct: Double,
    val framesEncoded: Long?,
    val framesDecoded: Long?,
    val freezeCount: Long?,
    val totalFreezeDurationMs: Long?,
    val interruptionCount: Long?,
    val totalInterruptionDurationMs: Long?,
    val decoderImplementation: String?,
    val hardwareDecode: Boolean?,
) {
    var renderRate: RenderRate = RenderRate()
}
