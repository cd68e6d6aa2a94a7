/*
 * Feeds externally supplied I420 frames into a WhipClient through an ExternalVideoCapturer
 * session. start and stop don't act directly; they queue work on the owner through
 * enqueueStartWithCallback. start stamps its request with a fresh owner.lastRequestId value. Two
 * flags gate the source: stop clears active, and cancel sets stopped and invalidates the current
 * session. Frames and snapshots pass through only while the session is still the owner's current
 * videoCapturer.
 */
package app.rtc3

import app.dispatch.DispatchLambda
import app.util.coroutines.ChannelHelpers
import app.webrtc.capture.EntryCallback
import app.webrtc.capture.ExternalVideoCapturer
import app.webrtc.capture.ExternalVideoSessionSnapshot
import app.webrtc.capture.FrameSource
import app.webrtc.capture.I420InputFrame
import app.webrtc.capture.SourceIdentity
import com.pedro.encoder.input.video.c_2
import com.pedro.library.base.h_2
import java.util.concurrent.atomic.AtomicBoolean

class VideoSourceController(
    val owner: WhipClient,
) : FrameSource {
    /**
     * Read without locking; each reader copies it once into a local, so its checks and its call
     * use the same session.
     */
    @Volatile
    @JvmField
    var session: ExternalVideoCapturer? = null
    @Volatile
    @JvmField
    var readyCallback: EntryCallback? = null

    @Volatile
    @JvmField
    var callback: (() -> Unit)? = null

    /**
     * Passed to the queued start work as suppliers, so that work sees a later stop or cancel.
     */
    private val active = AtomicBoolean(true)
    private val stopped = AtomicBoolean(false)

    override fun start(callback: (Boolean) -> Unit) {
        val onStarted = DispatchLambda(this, 21)
        val startResultCallback = c_2(16, callback, this)
        val generation = owner.lastRequestId.incrementAndGet()
        owner.enqueueStartWithCallback(
            "start_external_video",
            true,
            CallbackAdapter(owner, generation, startResultCallback, 0) as (Boolean) -> Unit,
            ExternalVideoStart(stopped::get, generation, owner, onStarted, active::get),
        )
    }

    override fun stop(callback: (Boolean) -> Unit) {
        // The flags change at once, while the session teardown runs later as queued work.
        active.set(false)
        cancel()
        owner.enqueueStartWithCallback(
            "stop_external_video_session",
            false,
            c_2(15, owner, callback),
            h_2(28, this, owner),
        )
    }




    override fun cancel() {
        stopped.set(true)
        val s = session

        s?.invalidateSession()
    }

    override fun setOnStateChanged(callback: () -> Unit) {
        this.callback = callback
    }

    override fun submitFrame(token: SourceIdentity, frame: I420InputFrame): SubmitResult {
        // The checks run in order. A cancelled source is stale even with no session, a missing
        // session gives DISABLED, and a session that is no longer the owner's capturer, compared
        // by identity, is stale.
        if (stopped.get()) return SubmitResult.STALE_GENERATION
        val s = session
        if (s == null) return SubmitResult.DISABLED
        if (owner.videoCapturer !== s) return SubmitResult.STALE_GENERATION
        return s.submitFrame(token, frame)
    }

    override fun setReadyCallback(callback: EntryCallback) {
        readyCallback = callback
    }

    override fun snapshot(): ExternalVideoSessionSnapshot {
        val s = session
        // The token is null unless the session exists, isn't cancelled, is still the owner's
        // capturer and capture is active. Statistics are still taken from s.
        val currentToken = if (s == null || stopped.get() || owner.videoCapturer !== s || !owner.captureActive) {
            null
        } else {
            s.currentToken
        }
        return ChannelHelpers.snapshotStatistics(s, currentToken)
    }

}
