/*
 * Polls WebRTC statistics in a loop and passes each report, turned into a snapshot, to the
 * optional listener. Each round waits, checks isClosed, calls collect, checks isClosed again, then
 * builds the snapshot and logs its extras before the listener sees it. RtcStatsCallback works out
 * the packet deltas, codecs, decoder and selected candidate. This class keeps the byte totals, the
 * timestamp and the counter maps from one round to the next.
 */
package rtc.stats

import app.rtc3.RtcStatsCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

/**
 * The periodic collector RtcStatsCallback.start launches: every interval (the collector's
 * startNanos field, which holds the interval in ms in this role) it reads one report through
 * collect, stops once isClosed answers true, and turns the report into an RtcStatsSnapshot for
 * the listener, with bitrates and packet deltas measured against the previous report.
 */
class RtcStatsCollectionContinuation(
    private val isClosed: () -> Any?,
    private val collect: suspend () -> Any?,
    private val collector: RtcStatsCallback,
    private val listener: RtcStatsListener?,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Byte totals per key (out-video, in-audio and so on) from the last snapshot; each bitrate is
     * measured as the change against these and previousTimestampNanos, which stays null until the
     * first snapshot.
     */
    private val previousBytes = HashMap<String, Long>()
    private var previousTimestampNanos: Long? = null
    /**
     * Counter maps returned in the last round and passed back to the RtcStatsCallback getters so
     * they can compute packet deltas; all three are replaced each round.
     */
    private var inboundCounters: Map<String, RtcInboundPacketCounters> = emptyMap()
    private var outboundCounters: Map<String, RtcOutboundPacketCounters> = emptyMap()
    private var remoteInboundCounters: Map<String, RtcRemoteInboundPacketCounters> = emptyMap()

    override suspend fun invoke(scope: CoroutineScope) {
        // A zero or negative interval becomes 1 ms, so delay suspends at least briefly between
        // reads.
        val intervalMs = collector.startNanos.coerceAtLeast(1L)
        while (scope.isActive) {
            delay(intervalMs)
            // Only a Boolean true stops the loop; null or any other value keeps polling.
            if (isClosed() == true) break
            // A failed read skips this round; the next one tries again.
            val report = runCatching { collect() }.getOrNull() as? RTCStatsReport ?: continue
            // Closing can happen while collect is suspended; a report that arrives after that is
            // dropped.
            if (isClosed() == true) break
            val snapshot = buildSnapshot(report)
            RtcStatsCallback.logStats(collector, "stats", snapshot.extras)
            listener?.onStats(snapshot)
        }
    }

    private fun buildSnapshot(report: RTCStatsReport): RtcStatsSnapshot {
        // Converts microseconds to nanoseconds: 1_500_000.0 µs gives 1_500_000_000 ns.
        val timestampNanos = (report.timestampUs * 1000.0).toLong()
        val previousTimestamp = previousTimestampNanos
        val codecs = RtcStatsCallback.collectCodecs(collector, report)
        val inbound = RtcStatsCallback.getInboundCounters(report, inboundCounters)
        val uplinkNetwork = RtcStatsCallback.getOutboundCounters(report, outboundCounters, remoteInboundCounters)
        val decoder = RtcStatsCallback.getDecoderInfo(report)
        val endpoint = RtcStatsCallback.getSelectedCandidate(report)
        // These are stored only after the getters above have read the previous maps; storing them
        // earlier would give the getters this round's counters as the previous ones.
        inboundCounters = inbound.counters
        outboundCounters = uplinkNetwork.outboundCounters
        remoteInboundCounters = uplinkNetwork.remoteInboundCounters

        var sentVideo: RTCStats? = null
        var sentAudio: RTCStats? = null
        var recvVideo: RTCStats? = null
        var recvAudio: RTCStats? = null
        val bytes = HashMap<String, Long>()
        for (stats in report.statsMap.values) {
            // Uses kind and falls back to mediaType; with neither, the key becomes out-null or
            // in-null, whose bytes are summed but whose stream is never picked.
            val kind = stats.members["kind"] as? String ?: stats.members["mediaType"] as? String
            val key = when (stats.type) {
                "outbound-rtp" -> "out-$kind"
                "inbound-rtp" -> "in-$kind"
                else -> continue
            }
            // Streams with the same key add up: outbound video streams of 1000 and 3000 bytes give
            // out-video 4000. A missing or non-numeric counter counts as 0.
            val counted = (stats.members[if (stats.type == "outbound-rtp") "bytesSent" else "bytesReceived"] as? Number)?.toLong() ?: 0L
            bytes[key] = (bytes[key] ?: 0L) + counted
            // The first stream met for each key supplies its direction's frame rate, resolution,
            // codec and frame counts.
            when (key) {
                "out-video" -> if (sentVideo == null) sentVideo = stats
                "out-audio" -> if (sentAudio == null) sentAudio = stats
                "in-video" -> if (recvVideo == null) recvVideo = stats
                "in-audio" -> if (recvAudio == null) recvAudio = stats
            }
        }
        // Bitrate of one key, computed from this round's and the last round's byte totals and
        // timestamps.
        fun kbps(key: String) = RtcStatsCallback.computeBitrateKbps(collector, bytes[key], previousBytes[key], timestampNanos, previousTimestamp)
        // Looks up the stream's codecId among the codecs collected from this report; an unknown id
        // gives null.
        fun codec(stats: RTCStats?) = (stats?.members?.get("codecId") as? String)?.let { codecs[it] }

        // Uplink loss comes from the remote side's feedback, not from local counters.
        val uplink = DirectionStats(
            fps = (sentVideo?.members?.get("framesPerSecond") as? Number)?.toDouble(),
            width = (sentVideo?.members?.get("frameWidth") as? Number)?.toInt(),
            height = (sentVideo?.members?.get("frameHeight") as? Number)?.toInt(),
            videoBitrateKbps = kbps("out-video"),
            audioBitrateKbps = kbps("out-audio"),
            videoCodec = codec(sentVideo),
            audioCodec = codec(sentAudio),
            packetLossRate = uplinkNetwork.remoteLossPercent,
            framesDecoded = null,
            framesEncoded = (sentVideo?.members?.get("framesEncoded") as? Number)?.toLong(),
            qualityLimitationReason = sentVideo?.members?.get("qualityLimitationReason") as? String,
        )
        // Durations arrive in seconds and are stored in ms, so 2.5 s becomes 2500. Interruptions
        // come from the audio stream and freezes from the video stream.
        val downlink = DirectionStats(
            fps = (recvVideo?.members?.get("framesPerSecond") as? Number)?.toDouble(),
            width = (recvVideo?.members?.get("frameWidth") as? Number)?.toInt(),
            height = (recvVideo?.members?.get("frameHeight") as? Number)?.toInt(),
            videoBitrateKbps = kbps("in-video"),
            audioBitrateKbps = kbps("in-audio"),
            videoCodec = codec(recvVideo),
            audioCodec = codec(recvAudio),
            packetLossRate = inbound.lossPercent,
            framesDecoded = (recvVideo?.members?.get("framesDecoded") as? Number)?.toLong(),
            framesEncoded = null,
            freezeCount = (recvVideo?.members?.get("freezeCount") as? Number)?.toLong(),
            totalFreezesDurationMs = (recvVideo?.members?.get("totalFreezesDuration") as? Number)?.toDouble()?.times(1000.0)?.toLong(),
            interruptionCount = (recvAudio?.members?.get("interruptionCount") as? Number)?.toLong(),
            totalInterruptionDurationMs = (recvAudio?.members?.get("totalInterruptionDuration") as? Number)?.toDouble()?.times(1000.0)?.toLong(),
            videoDecoder = decoder.implementation,
            isHardwareDecode = decoder.isHardware,
        )

        val extras = LinkedHashMap<String, Any?>()
        extras["uplinkAudioBytesSent"] = bytes["out-audio"] ?: 0L
        extras["uplinkVideoBytesSent"] = bytes["out-video"] ?: 0L
        extras["downlinkAudioBytesReceived"] = bytes["in-audio"] ?: 0L
        extras["downlinkVideoBytesReceived"] = bytes["in-video"] ?: 0L
        extras["downlinkJitterMs"] = inbound.jitterMs
        extras["rtcDownlinkLostPacketsDelta"] = inbound.rtcLostPacketsDelta
        extras["rtcDownlinkResidualLostPacketsDelta"] = inbound.rtcResidualLostPacketsDelta
        extras["rtcDownlinkTotalPacketsDelta"] = inbound.rtcTotalPacketsDelta
        extras["rtcDownlinkPacketsAdvanced"] = inbound.packetsAdvanced
        extras["rtcUplinkLostPacketsDelta"] = uplinkNetwork.rtcLostPacketsDelta
        extras["rtcUplinkTotalPacketsDelta"] = uplinkNetwork.rtcTotalPacketsDelta
        extras["rtcUplinkFeedbackPresent"] = uplinkNetwork.feedbackPresent
        extras["rtcUplinkFeedbackUpdated"] = uplinkNetwork.feedbackUpdated
        (recvAudio?.members?.get("audioLevel") as? Number)?.let { extras["remoteAudioLevel"] = it.toDouble() }
        // The endpoint keys appear only when a selected candidate was found.
        if (endpoint != null) {
            extras["mediaRemoteIp"] = endpoint.address
            extras["mediaRemotePort"] = endpoint.port
            extras["mediaTransport"] = endpoint.protocol
        }

        // Replaced as a whole after every bitrate is computed; a key missing from this report has
        // no previous total in the next round.
        previousBytes.clear()
        previousBytes.putAll(bytes)
        previousTimestampNanos = timestampNanos
        // RTT prefers getRoundTripMs, then the uplink counters' figure, then getRemoteRoundTripMs;
        // it is null when none of them has a value.
        val rttMs = RtcStatsCallback.getRoundTripMs(report)
            ?: uplinkNetwork.rttMs
            ?: RtcStatsCallback.getRemoteRoundTripMs(report)
        return RtcStatsSnapshot(timestampNanos, uplink, downlink, rttMs, extras)
    }
}
