/*
 * Drives one video input for a call, starting and stopping it through tasks on the call's p2p
 * executor, with results passed back through completeOnCore. For EXTERNAL input it builds a
 * GenerationGuard around either the group publisher's capture target or a TaggedDelegate. Other
 * types have no input, and listeners are forwarded only when an input exists. Stopping branches on
 * the input type's ordinal, and for screen capture it bumps a generation counter before submitting
 * stop work.
 */
package app.rtc4

import app.observe.ObserverFactory
import app.media2.PublisherCaptureTarget
import app.rtc3.CallbackAdapter
import app.rtc3.SessionTask
import app.tagged.TaggedDelegate
import app.webrtc.capture.CaptureSettings
import app.webrtc.capture.EntryCallback
import app.webrtc.capture.FrameProducer
import app.webrtc.capture.FrameSource
import app.webrtc.capture.FrameSource2
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

class VideoInputController(
    val call: RtcCallCore,
    val expectedSource: VideoSource,
    val inputType: FrameSource2,
    settings: CaptureSettings?
) : FrameProducer {
    override val input: FrameSource? = if (inputType == FrameSource2.EXTERNAL) {
        // In group mode, a missing group session or publisher makes the constructor throw
        // IllegalArgumentException. Outside group mode a TaggedDelegate is always used.
        val target: ObserverFactory? = if (call.isGroup()) {
            call.groupSession?.publisher?.let(::PublisherCaptureTarget)
        } else {
            TaggedDelegate(call, 3)
        }
        (target?.let { GenerationGuard(it, call) }
            ?: throw IllegalArgumentException("Required value was null."))
    } else {
        null
    }

    /**
     * Set to true by cancel, which stopInput calls before anything else.
     */
    val stopped: AtomicBoolean = AtomicBoolean()
    var capturer: VideoCapturer? = null

    @Volatile
    var state: EntryCallback? = null

    /**
     * Submits CaptureStartAction in mode 0, and CaptureResultCallback relays the future's result
     * to callback on the core.
     */
    override fun start(callback: (Boolean) -> Unit) {
        call.completeOnCore(
            call.p2pExecutor().submit(CaptureStartAction(this, call, 0)), CaptureResultCallback(this, callback, call)
        )
    }

    override fun stopInput(callback: (Boolean) -> Unit) {
        cancel()
        val onStopped = CaptureResultCallback(call, this, callback)
        // Ordinal 0 reports success at once and 1 submits the stop form of CaptureStartAction.
        // Ordinal 2 dereferences input, which is non-null only for EXTERNAL. For any other ordinal
        // the callback is not invoked.
        when (inputType.ordinal) {
            0 -> onStopped(true)
            1 -> {
                val future = call.p2pExecutor().submit(CaptureStartAction(call, this))
                call.completeOnCore(future, onStopped)
            }
            2 -> input!!.stop(onStopped)
            3 -> {
                // Only the controller stored as the current screen-capture intent stops anything;
                // any other reports true without touching capture.
                if (call.screenCaptureIntent.get() !== this) {
                    onStopped.invoke(true)
                    return
                }
                if (call.isP2p()) {
                    // The new p2pGeneration value is handed to ValueCheckAction along with the
                    // stop work.
                    val incrementAndGet = call.p2pGeneration.incrementAndGet()
                    call.completeOnCore(
                        call.p2pExecutor().submit(ValueCheckAction(call, incrementAndGet, 0)), onStopped
                    )
                    return
                }
                if (call.isGroup()) {
                    val session = call.groupSession()
                    val onGroupStopped = com.pedro.encoder.input.video.c_2(17, call, onStopped)
                    // The room's video intent generation is bumped in every group case. Without a
                    // publisher, the pending video is cleared and success is reported directly.
                    val incrementAndGet = session.room.videoIntentGeneration.incrementAndGet()
                    val publisher = session.publisher
                    if (publisher == null) {
                        session.room.applyPendingVideo(null)
                        onGroupStopped.invoke(true)
                        return
                    }
                    val executor = session.room
                    // The adapter carries the generation taken above, and the publisher's source
                    // generation is bumped before the stop_screen_capture task is queued.
                    val adapter = CallbackAdapter(executor, incrementAndGet, onGroupStopped, 1) as (Boolean) -> Unit
                    publisher.sourceGeneration.incrementAndGet()
                    publisher.enqueueStartWithCallback(
                        "stop_screen_capture", false, adapter, SessionTask(
                            publisher, 5
                        )
                    )
                    return
                }
                // Neither p2p nor group: the result of stopScreenShare is reported as is.
                onStopped.invoke(call.stopScreenShare())
            }
        }
    }

    override fun cancel() {
        stopped.set(true)
        input?.cancel()
    }

    override fun setReadyCallback(listener: EntryCallback) {
        input?.setReadyCallback(listener)
    }

    /**
     * The stored listener is read when a change fires, so the most recently set listener is the
     * one notified.
     */
    override fun setOnStateChanged(listener: EntryCallback) {
        state = listener
        input?.setOnStateChanged(this::notifyStateChanged)
    }

    private fun notifyStateChanged() {
        state?.onStateChanged()
    }
}
