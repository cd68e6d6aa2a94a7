package app.rtc4

import app.media3.ReceiverDispatcher
import app.webrtc.capture.EntryState
import app.webrtc.capture.FrameProducer
import app.webrtc.capture.FrameSource2
import app.webrtc.capture.SourceGraph
import com.uu.uusdk.video.VideoSinkListener

/**
 * Claims the reconnect manager for one source graph, tagged with the manager revision taken at
 * construction.
 */
class VideoSinkAdapter(
    val owner: RtcSession,
    val isEnabled: () -> Boolean,
    val factory: ReceiverDispatcher,
) : VideoSinkListener {
    var active = true
    var generation: Long

    init {
        val manager = owner.reconnectManager
        // Construction throws if the manager is already closed.
        if (manager.closed) error("RTC video source is closed")
        manager.resetSource()
        generation = manager.revision
    }

    override fun onFrame(profile: SourceGraph) {
        if (owner.videoSuppressed) return
        if (!isEnabled()) return
        // Only the first frame reuses the revision taken in init; every later frame resets the
        // source and takes a fresh revision.
        if (!active) {
            val manager = owner.reconnectManager
            if (manager.closed) error("RTC video source is closed")
            manager.resetSource()
            generation = manager.revision
        }
        active = false
        val expectedRevision = generation
        owner.reconnectManager.apply {
            // Frames are applied only while the manager is open and still at the revision this
            // adapter recorded.
            if (!closed && expectedRevision == revision) {
                val pending = pendingMeta
                // Only an unclaimed slot or the identity already holding pendingMeta may set the
                // active graph; other sources are ignored until detach or release clears it.
                if (pending == null || pending === profile.sourceIdentity) {
                    pendingMeta = profile.sourceIdentity
                    if (activeGraph?.sourceIdentity !== profile.sourceIdentity) {
                        if (activeGraph == null) {
                            currentEntry?.let {
                                it.graph.sourceIdentity
                                profile.sourceIdentity
                            }
                        }
                        lastState = null
                        // A quarantined entry keeps its pending error across a source switch.
                        if (currentEntry?.state != EntryState.QUARANTINED) {
                            pendingError = null
                        }
                    }
                    activeGraph = profile
                    reconcile()
                    owner.videoSinkIdentity = profile.sourceIdentity
                    owner.audioMuted = true
                    owner.sessionParams = factory()
                    owner.onStateChanged()
                }
            }
        }
    }

    override fun onDetach(identity: Any) {
        owner.reconnectManager.apply {
            if (activeGraph?.sourceIdentity === identity) {
                // Bumping revision makes adapters holding the old revision drop their frames.
                revision += 1
                pendingMeta = null
                activeGraph = null
            }
            currentEntry?.let {
                if (it.graph.sourceIdentity === identity) {
                    closeEntry(it)
                }
            }
            reconcile()
        }
        owner.onStateChanged()
    }

    override fun onRelease(identity: Any) {
        // Release also clears the session's sink identity and params, which detach leaves in
        // place.
        if (owner.videoSinkIdentity === identity) {
            owner.videoSinkIdentity = null
            owner.sessionParams = null
        }
        owner.reconnectManager.apply {
            if (activeGraph?.sourceIdentity === identity) {
                revision += 1
                pendingMeta = null
                activeGraph = null
            }
            currentEntry?.let { entry ->
                if (entry.graph?.sourceIdentity === identity) {
                    retireEntry(entry)
                }
            }
            reconcile()
        }
        owner.onStateChanged()
    }

    override fun onProducerChanged(producer: FrameProducer) {
        owner.reconnectManager.apply {
            currentEntry?.let {
                if (it.producer === producer) {
                    val source = FrameSource2.SCREEN
                    retireEntry(it)
                    reconcile()
                }
            }
        }
    }
}
