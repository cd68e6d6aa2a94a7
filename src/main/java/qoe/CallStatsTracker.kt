package qoe

import android.content.Context
import android.os.SystemClock
import app.internal.MultiHolder
import app.rtc4.CallMode
import handle.SessionHandle
import java.util.LinkedHashMap
import rtc.stats.DirectionStats
import rtc.stats.RtcStatsSnapshot

/**
 * Call-quality state of one RTC session: which peers are present, sending and subscribed, the
 * latest per-peer stats, the freeze-counter baselines, and the sample window that folds stats
 * polls into period summaries for the QoE [listener]. Every member is read and written under
 * [lock].
 */
class CallStatsTracker(val context: Context) {
    val lock = Any()

    /** Network watcher of the call (MultiHolder kind 15); its changes come back as NETWORK_CHANGE. */
    val environment = MultiHolder(context)

    /** Set once the network watcher has been attached; it stays attached for the tracker's life. */
    var environmentObserved = false

    /** [environment] and [environmentObserved] as the session release (SessionReleaseTask) names them. */
    val sink: MultiHolder get() = environment
    var active: Boolean
        get() = environmentObserved
        set(value) { environmentObserved = value }

    /** Last network reachability the watcher reported. */
    var networkAvailable = true

    /** Set by JOIN_SUCCESS of the running call. */
    var joined = false

    /** elapsedRealtime of JOIN_START; JOIN_SUCCESS reports its cost from here. */
    var joinStartedAt = 0L

    /** The QoE session of the running call; null while no call is tracked. */
    var listener: SessionHandle? = null
    var topology: CallMode = CallMode.ONE_TO_ONE
    var videoEnabled = false
    var audioEnabled = false

    /** Set on the first stats poll that shows media flowing in either direction. */
    var mediaConnected = false

    /** Positive send/receive track stats, kept for the end-of-call report. */
    val bufferedStats = RtcStatsFilter()

    /** The user id whose stats polls are not per-peer stats (the local user). */
    var pendingReason: String? = null

    val groupPeers = LinkedHashSet<String>()
    val sendingPeers = LinkedHashSet<String>()
    val subscribedPeers = LinkedHashSet<String>()

    /** Video subscription requested for each peer. */
    val peerSubscriptions = LinkedHashMap<String, Boolean>()

    /** [peerKey]s of reconnects still in progress. */
    val pendingReconnects = LinkedHashSet<String>()

    /** elapsedRealtime at which each peer's media was (re)started, for first-frame costs. */
    val peerStartTimes = LinkedHashMap<String, Long>()
    val peerSnapshots = LinkedHashMap<String, RtcStatsSnapshot>()
    val audioFramePeers = LinkedHashSet<String>()
    val videoFramePeers = LinkedHashSet<String>()

    /** Freeze-counter baselines by source, one map per consumer of the deltas. */
    val audioSamples = LinkedHashMap<String, CounterState>()
    val videoSamples = LinkedHashMap<String, CounterState>()
    val transportSamples = LinkedHashMap<String, CounterState>()
    val remoteSamples = LinkedHashMap<String, CounterState>()

    internal val sampleWindow = QoeWindowAggregator()
    var lastSnapshotMs: Long? = null
    var lastWindowMs: Long? = null
    val defaultMode = SamplingMode(10_000L)
    var audioFreezeTotalMs = 0L
    var videoFreezeTotalMs = 0L

    val connectionState = ConnectionStateTracker()
    val connectionHelper = ConnectionPhaseHelper(connectionState)
    val sessionStats = SessionCodecStats()

    /** Latest media endpoint of each source ("local" or a [remoteKey]). */
    val mediaPaths = LinkedHashMap<String, QoeMediaEndpoint>()

    /**
     * Folds the downlink of every source into one aggregate: the polled snapshot in a one-to-one
     * call, the stored per-peer snapshots in a group call. Null when no source has stats.
     */
    fun buildAggregateStats(snapshot: RtcStatsSnapshot): DownlinkAggregate? {
        val sources = LinkedHashMap<String, RtcStatsSnapshot>()
        if (topology == CallMode.GROUP) {
            for ((peer, peerSnapshot) in peerSnapshots) {
                if (hasAnyStats(peerSnapshot.downlink)) sources[remoteKey(peer)] = peerSnapshot
            }
        } else if (hasAnyStats(snapshot.downlink)) {
            sources["local"] = snapshot
        }
        if (sources.isEmpty()) return null
        var videoKbps = 0
        var audioKbps = 0
        var fps: Double? = null
        var width: Int? = null
        var height: Int? = null
        var loss: Double? = null
        val counters = LinkedHashMap<String, CounterState>()
        for ((key, source) in sources) {
            val dl = source.downlink
            videoKbps += dl.videoBitrateKbps.coerceAtLeast(0)
            audioKbps += dl.audioBitrateKbps.coerceAtLeast(0)
            dl.fps?.let { if (fps == null || it > fps!!) fps = it }
            // The largest picture stands for the aggregate resolution.
            val w = dl.width
            val h = dl.height
            if (w != null && h != null && (width == null || w.toLong() * h > width!!.toLong() * height!!)) {
                width = w
                height = h
            }
            dl.packetLossRatePct?.let { if (loss == null || it > loss!!) loss = it }
            counters[key] = CounterState(
                dl.totalInterruptionDurationMs, source.timestampNs,
                dl.totalFreezesDurationMs ?: dl.totalFreezeDurationMs, source.timestampNs,
            )
        }
        return DownlinkAggregate(videoKbps, audioKbps, fps, width, height, loss, counters)
    }

    /**
     * Freeze-time deltas of each source in [current] against the baselines in [samples], which
     * then take the current counters. A source seen for the first time, or whose counter went
     * backwards, has no delta. total sums the sources; worst keeps the largest delta of each kind.
     */
    fun aggregateStats(samples: MutableMap<String, CounterState>, current: DownlinkAggregate?): CounterDeltaSnapshot {
        val bySource = LinkedHashMap<String, CounterDeltas>()
        var totalAudio: Long? = null
        var totalVideo: Long? = null
        var worstAudio: Long? = null
        var worstVideo: Long? = null
        for ((key, state) in current?.countersBySource.orEmpty()) {
            val previous = samples.put(key, state)
            val audio = delta(previous?.audioFreezeMs, state.audioFreezeMs)
            val video = delta(previous?.videoFreezeMs, state.videoFreezeMs)
            bySource[key] = CounterDeltas(audio, video)
            if (audio != null) {
                totalAudio = (totalAudio ?: 0L) + audio
                worstAudio = maxOf(worstAudio ?: 0L, audio)
            }
            if (video != null) {
                totalVideo = (totalVideo ?: 0L) + video
                worstVideo = maxOf(worstVideo ?: 0L, video)
            }
        }
        return CounterDeltaSnapshot(CounterDeltas(totalAudio, totalVideo), CounterDeltas(worstAudio, worstVideo), bySource)
    }

    /** Send stats of the uplink and receive stats of the aggregate (or the polled downlink). */
    fun buildTrackStats(snapshot: RtcStatsSnapshot, current: DownlinkAggregate?): LinkedHashMap<String, Any?> {
        val up = snapshot.uplink
        val stats = toStatsMap(
            "sendVideoFps" to up.fps,
            "sendVideoBitrateKbps" to up.videoBitrateKbps,
            "sendVideoWidth" to up.width,
            "sendVideoHeight" to up.height,
            "sendAudioBitrateKbps" to up.audioBitrateKbps,
            "renderFps" to snapshot.extras["renderFps"],
        )
        if (current != null) {
            stats["recvVideoWidth"] = current.width
            stats["recvVideoHeight"] = current.height
            stats["recvVideoFps"] = current.fps
            stats["recvVideoBitrateKbps"] = current.videoBitrateKbps
            stats["recvAudioBitrateKbps"] = current.audioBitrateKbps
        } else {
            stats.putAll(buildRecvVideoStats(snapshot.downlink))
            stats["recvAudioBitrateKbps"] = snapshot.downlink.audioBitrateKbps
        }
        return stats
    }

    /** One peer's stats for a window summary, with its freeze deltas over the window. */
    fun buildRemoteStats(peerId: String, snapshot: RtcStatsSnapshot, deltas: CounterDeltas?, sampleWindowMs: Long?): Map<String, Any?> {
        val dl = snapshot.downlink
        val stats = toStatsMap("peerUserId" to peerId)
        stats.putAll(buildRecvVideoStats(dl))
        stats["recvAudioBitrateKbps"] = dl.audioBitrateKbps
        stats["videoCodec"] = dl.videoCodec
        stats["audioCodec"] = dl.audioCodec
        stats["downlinkLoss"] = dl.packetLossRatePct
        stats["rttMs"] = snapshot.rttMs
        stats["downlinkJitterMs"] = (snapshot.extras["downlinkJitterMs"] as? Number)?.toDouble()
        stats["audioFreezeMs"] = deltas?.audioFreezeMs
        stats["videoFreezeMs"] = deltas?.videoFreezeMs
        stats["sampleWindowMs"] = sampleWindowMs
        return stats.filterValues { it != null }
    }

    /** Largest finite, non-negative value of extras[key] over the polled snapshot and every peer. */
    fun peakMetric(snapshot: RtcStatsSnapshot, key: String): Double? {
        var peak: Double? = null
        for (source in listOf(snapshot) + peerSnapshots.values) {
            val value = (source.extras[key] as? Number)?.toDouble() ?: continue
            if (value.isFinite() && value >= 0.0 && (peak == null || value > peak)) peak = value
        }
        return peak
    }

    fun markMediaConnected() {
        if (mediaConnected) return
        mediaConnected = true
        updateMediaExpectation()
    }

    /** Keeps the latest endpoint of [source] ([peerId]'s remote key when a peer is given). */
    fun updateMediaPath(source: String, endpoint: QoeMediaEndpoint, peerId: String?) {
        mediaPaths[if (peerId != null) remoteKey(peerId) else source] = endpoint
    }

    fun recordPeerStart(peerId: String) {
        peerStartTimes[peerId] = SystemClock.elapsedRealtime()
    }

    /** Drops a peer's stats so they start over; its membership and start time are kept. */
    fun removePeer(peerId: String) {
        peerSnapshots.remove(peerId)
        audioFramePeers.remove(peerId)
        val key = remoteKey(peerId)
        audioSamples.remove(key)
        videoSamples.remove(key)
        transportSamples.remove(key)
        remoteSamples.remove(key)
    }

    /** Sends an event of the call to the QoE session; dropped while no call is tracked. */
    fun emitEvent(eventType: String, fields: Map<String, Any?>) {
        val handle = listener ?: return
        val payload = LinkedHashMap(fields)
        payload.putAll(connectionState.currentValues())
        handle.session.emit(ReportType.EVENT, eventType, payload)
        if (eventType in QoeSession2.startupEvents) handle.session.recordStartup(eventType, payload)
    }

    /** Media is expected while the local side publishes or any peer sends or is subscribed. */
    fun updateMediaExpectation() {
        connectionState.mediaExpected = audioEnabled || videoEnabled ||
            sendingPeers.isNotEmpty() || subscribedPeers.isNotEmpty()
    }

    /** Records a peer's first audio once per start, with its cost since [recordPeerStart]. */
    fun onFirstAudioFrame(peerId: String) {
        if (!audioFramePeers.add(peerId)) return
        val startedAt = peerStartTimes[peerId]
        val fields = toStatsMap("peerUserId" to peerId)
        if (startedAt != null) fields["costMs"] = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
        emitEvent("FIRST_AUDIO_FRAME", fields)
    }

    /** Records a peer's first video once per start, with its cost since [recordPeerStart]. */
    fun onFirstRemoteVideoFrame(peerId: String) {
        if (!videoFramePeers.add(peerId)) return
        val startedAt = peerStartTimes[peerId]
        val fields = toStatsMap("peerUserId" to peerId)
        if (startedAt != null) fields["costMs"] = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
        emitEvent("FIRST_VIDEO_FRAME", fields)
    }

    /** Counts [peerId]'s video as expected media while it is active; the start time is kept. */
    fun setRemoteVideoActive(peerId: String, active: Boolean) {
        val changed = if (active) subscribedPeers.add(peerId) else subscribedPeers.remove(peerId)
        if (changed) updateMediaExpectation()
    }

    /** Reports a failure of the running call; dropped while no call is tracked. */
    fun reportError(errorCode: String) = synchronized(lock) {
        val handle = listener ?: return@synchronized
        val fields = toStatsMap("errorCode" to errorCode)
        fields.putAll(connectionState.currentValues())
        handle.session.recordFailure("ERROR", fields)
    }

    /**
     * Ends the running call's QoE session: pending failures are flushed and SESSION_END is sent
     * with [reason] and [fields]. Afterwards no call is tracked until the next JOIN_START.
     */
    fun endCall(reason: String, fields: Map<String, Any?>) {
        val handle = listener ?: return
        listener = null
        val payload = toStatsMap("endReason" to reason)
        payload.putAll(fields)
        payload.putAll(connectionState.currentValues())
        handle.session.flushPendingFailures(true)
        handle.session.emit(ReportType.SESSION_END, null, payload, wakeup = true)
    }

    /** [endCall] as the session release names it. */
    fun endSession(reason: String, fields: Map<String, Any?>) = endCall(reason, fields)

    /** Forgets every peer, sample and join time of the previous call. */
    fun reset() {
        joined = false
        joinStartedAt = 0L
        mediaConnected = false
        pendingReason = null
        groupPeers.clear()
        sendingPeers.clear()
        subscribedPeers.clear()
        peerSubscriptions.clear()
        pendingReconnects.clear()
        peerStartTimes.clear()
        peerSnapshots.clear()
        audioFramePeers.clear()
        videoFramePeers.clear()
        audioSamples.clear()
        videoSamples.clear()
        transportSamples.clear()
        remoteSamples.clear()
        mediaPaths.clear()
        lastSnapshotMs = null
        lastWindowMs = null
        audioFreezeTotalMs = 0L
        videoFreezeTotalMs = 0L
        sessionStats.clear()
        connectionState.value = "IDLE"
        updateMediaExpectation()
    }

    fun setPeerSubscribed(peerId: String, subscribed: Boolean) {
        peerSubscriptions[peerId] = subscribed
        val changed = if (subscribed) subscribedPeers.add(peerId) else subscribedPeers.remove(peerId)
        if (changed) {
            if (subscribed) recordPeerStart(peerId) else videoFramePeers.remove(peerId)
            updateMediaExpectation()
        }
    }

    private fun delta(previous: Long?, current: Long?): Long? =
        if (previous == null || current == null || current < previous) null else current - previous

    /** The jitter spread applied to each sample window, from the QoE policy when one is loaded. */
    class SamplingMode(private val fallbackJitterMs: Long) {
        fun sampling(): Long = synchronized(QoeRuntime2.lock) {
            QoeRuntime2.engine?.currentPolicy()?.liveJitterMs
        } ?: fallbackJitterMs
    }

    /**
     * The tracker's connection state ("CONNECTED", "RECONNECTING", "RECOVERING" ...) and the time
     * spent reconnecting, reported per window as reconnectDowntimeMs.
     */
    class ConnectionStateTracker {
        var mediaExpected = false
        private var downtimeMs = 0L
        private var downSinceMs: Long? = null
        var value: String = "IDLE"
            set(next) {
                val now = SystemClock.elapsedRealtime()
                val down = next == "RECONNECTING"
                if (down && downSinceMs == null) downSinceMs = now
                if (!down) downSinceMs?.let { downtimeMs += (now - it).coerceAtLeast(0L); downSinceMs = null }
                field = next
            }

        fun currentValues(): Map<String, Any?> =
            mapOf("connectionState" to value, "mediaExpected" to mediaExpected)

        /** Reconnect downtime since the previous call, up to [nowMs]. */
        fun valuesAt(nowMs: Long): Map<String, Any?> {
            var total = downtimeMs
            downSinceMs?.let { total += (nowMs - it).coerceAtLeast(0L); downSinceMs = nowMs }
            downtimeMs = 0L
            return mapOf("reconnectDowntimeMs" to total)
        }
    }

    /** The call phase that [ConnectionStateTracker.value] stands for. */
    class ConnectionPhaseHelper(private val state: ConnectionStateTracker) {
        fun currentState(): app.channel2.PhaseKind = when (state.value) {
            "CONNECTED", "RECOVERING" -> app.channel2.PhaseKind.CONNECTED
            "CONNECTING" -> app.channel2.PhaseKind.CONNECTING
            "RECONNECTING" -> app.channel2.PhaseKind.RECONNECTING
            "FAILED" -> app.channel2.PhaseKind.FAILED
            else -> app.channel2.PhaseKind.DISCONNECTED
        }
    }

    /**
     * Codecs of the call: [setCodecs] sets those of the active directions of a poll, [updateCodecs]
     * fills in from per-peer stats only what is still unknown, and [record] writes them into a
     * sample.
     */
    class SessionCodecStats {
        private var videoCodec: String? = null
        private var audioCodec: String? = null

        fun setCodecs(videoCodec: String?, audioCodec: String?) {
            if (!videoCodec.isNullOrBlank()) this.videoCodec = videoCodec
            if (!audioCodec.isNullOrBlank()) this.audioCodec = audioCodec
        }

        fun updateCodecs(videoCodec: String?, audioCodec: String?) {
            if (this.videoCodec == null && !videoCodec.isNullOrBlank()) this.videoCodec = videoCodec
            if (this.audioCodec == null && !audioCodec.isNullOrBlank()) this.audioCodec = audioCodec
        }

        fun record(sample: MutableMap<String, Any?>) {
            videoCodec?.let { sample["videoCodec"] = it }
            audioCodec?.let { sample["audioCodec"] = it }
        }

        fun clear() {
            videoCodec = null
            audioCodec = null
        }
    }

    companion object {
        /** No freeze deltas: the first window has no baseline yet. */
        @JvmField
        val EMPTY_PAIR = CounterDeltas(null, null)

        /**
         * One stats poll as a sample: bitrates, resolution and loss of both directions, the
         * largest RTT of [rttCandidates], the jitter peaks and the freeze deltas.
         */
        @JvmStatic
        fun buildRtcStats(
            snapshot: RtcStatsSnapshot,
            current: DownlinkAggregate?,
            deltas: CounterDeltas,
            rttCandidates: List<Double>,
            downlinkJitterMs: Double?,
            audioDownlinkJitterMs: Double?,
            videoDownlinkJitterMs: Double?,
        ): Map<String, Any?> {
            val up = snapshot.uplink
            val dl = snapshot.downlink
            val sample = toStatsMap(
                "sendVideoFps" to up.fps,
                "sendVideoBitrateKbps" to up.videoBitrateKbps,
                "sendVideoWidth" to up.width,
                "sendVideoHeight" to up.height,
                "sendAudioBitrateKbps" to up.audioBitrateKbps,
                "recvVideoFps" to (current?.fps ?: dl.fps),
                "recvVideoBitrateKbps" to (current?.videoBitrateKbps ?: dl.videoBitrateKbps),
                "recvVideoWidth" to (current?.width ?: dl.width),
                "recvVideoHeight" to (current?.height ?: dl.height),
                "recvAudioBitrateKbps" to (current?.audioBitrateKbps ?: dl.audioBitrateKbps),
                "uplinkLoss" to up.packetLossRatePct,
                "downlinkLoss" to (current?.packetLossRate ?: dl.packetLossRatePct),
                "rttMs" to rttCandidates.filter { it.isFinite() && it >= 0.0 }.maxOrNull(),
                "downlinkJitterMs" to downlinkJitterMs,
                "audioDownlinkJitterMs" to audioDownlinkJitterMs,
                "videoDownlinkJitterMs" to videoDownlinkJitterMs,
                "audioFreezeMs" to deltas.audioFreezeMs,
                "videoFreezeMs" to deltas.videoFreezeMs,
                "qualityLimitationReason" to up.qualityLimitationReason,
            )
            return sample.filterValues { it != null }
        }

        /** True when the direction carries any metric at all. */
        @JvmStatic
        fun hasAnyStats(stats: DirectionStats): Boolean =
            stats.videoBitrateKbps > 0 || stats.audioBitrateKbps > 0 || stats.fps != null ||
                stats.width != null || stats.height != null || stats.packetLossRate != null ||
                stats.framesDecoded != null || stats.framesEncoded != null ||
                stats.videoCodec != null || stats.audioCodec != null

        /** Source key of a peer in the counter maps. */
        @JvmStatic
        fun remoteKey(peerId: String): String = "remote:$peerId"

        /** Key of a peer-scoped operation, e.g. a pending reconnect. */
        @JvmStatic
        fun peerKey(scope: String, peerId: String): String = "$scope:$peerId"

        @JvmStatic
        fun toStatsMap(vararg entries: Pair<String, Any?>): LinkedHashMap<String, Any?> =
            LinkedHashMap<String, Any?>(entries.size).apply { for ((k, v) in entries) put(k, v) }

        @JvmStatic
        fun buildRecvVideoStats(stats: DirectionStats): LinkedHashMap<String, Any?> = toStatsMap(
            "recvVideoWidth" to stats.width,
            "recvVideoHeight" to stats.height,
            "recvVideoFps" to stats.fps,
            "recvVideoBitrateKbps" to stats.videoBitrateKbps,
        )
    }
}
