/*
 * Connects a capture source graph to a session's videoSourceController. Construction invalidates
 * the controller's source and stores its generation. The first frame uses that generation, and
 * every later frame invalidates again and takes a fresh one. A frame is installed as the graph
 * only if the generation still matches and no other source is pending. It is then reconciled and
 * published to the session as screen capture data. Detach and release clear the graph and bump the
 * generation when the identity matches, so older captured generations stop matching. The matching
 * entry is stopped on detach and retired on release.
 */
package app.rtc4

import app.media3.ReceiverDispatcher
import app.webrtc.capture.EntryState
import app.webrtc.capture.FrameProducer
import app.webrtc.capture.FrameSource2
import app.webrtc.capture.SourceGraph
import com.uu.uusdk.video.VideoSinkListener
import capture.SnapshotSource
import session.RtcSession

class VideoSinkAdapter(
    val owner: RtcSession,
    val isEnabled: () -> Boolean,
    val factory: () -> SnapshotSource?,
) : VideoSinkListener {
    var active = true
    var generation: Long

    init {
        val manager = owner.videoSourceController
        // error() throws IllegalStateException, so an adapter cannot be built on a closed
        // controller.
        if (manager.closed) error("RTC video source is closed")
        manager.invalidateSource()
        generation = manager.gen
    }

    override fun onFrame(profile: SourceGraph) {
        if (owner.disposed) return
        if (!isEnabled()) return
        // active is true only until the first frame. After that, each frame refreshes the stored
        // generation.
        if (!active) {
            val manager = owner.videoSourceController
            if (manager.closed) error("RTC video source is closed")
            manager.invalidateSource()
            generation = manager.gen
        }
        active = false
        val expectedRevision = generation
        owner.videoSourceController.apply {
            // The frame is ignored if the controller closed or its generation moved on since it
            // was captured, for example after a detach bumped gen.
            if (!closed && expectedRevision == gen) {
                val pending = pendingMeta
                // A pending source other than this one blocks the frame. The match is by identity
                // (===), not equality.
                if (pending == null || pending === profile.getVideoSource()) {
                    pendingMeta = profile.getVideoSource()
                    // When the graph switches to a different source, the last attempt is cleared.
                    // The error is also cleared unless the current entry is quarantined.
                    if (graph?.getVideoSource() !== profile.getVideoSource()) {
                        if (graph == null) {
                            meta?.let {
                                it.graph.getVideoSource()
                                profile.getVideoSource()
                            }
                        }
                        lastAttempt = null
                        if (meta?.state != EntryState.QUARANTINED) {
                            errorMessage = null
                        }
                    }
                    graph = profile
                    reconcile()
                    // The session's screen-capture fields are updated only after reconcile has
                    // seen the new graph.
                    owner.screenCaptureData = profile.getVideoSource()
                    owner.screenCaptureGranted = true
                    owner.screenShareSession = factory()
                    owner.onVideoSourceStateChanged()
                }
            }
        }
    }

    override fun onDetach(identity: Any) {
        owner.videoSourceController.apply {
            if (graph?.getVideoSource() === identity) {
                // Bumping gen invalidates generations captured earlier, so a frame in flight from
                // this source fails the check in onFrame.
                gen += 1
                pendingMeta = null
                graph = null
            }
            meta?.let {
                if (it.graph.getVideoSource() === identity) {
                    onEntryStopped(it)
                }
            }
            reconcile()
        }
        owner.onVideoSourceStateChanged()
    }

    override fun onRelease(identity: Any) {
        // Session screen data is cleared only if it refers to the released source, leaving a newer
        // source's data in place.
        if (owner.screenCaptureData === identity) {
            owner.screenCaptureData = null
            owner.screenShareSession = null
        }
        owner.videoSourceController.apply {
            if (graph?.getVideoSource() === identity) {
                gen += 1
                pendingMeta = null
                graph = null
            }
            meta?.let { entry ->
                if (entry.graph?.getVideoSource() === identity) {
                    // On release the entry is retired, while a detach only stops it.
                    retire(entry)
                }
            }
            reconcile()
        }
        owner.onVideoSourceStateChanged()
    }

    override fun onProducerChanged(producer: FrameProducer) {
        owner.videoSourceController.apply {
            meta?.let {
                // Only the entry driven by this exact producer is retired and reconciled. Other
                // producers are ignored.
                if (it.producer === producer) {
                    val source = FrameSource2.SCREEN
                    retire(it)
                    reconcile()
                }
            }
        }
    }
}
