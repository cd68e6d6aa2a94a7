/*
 * Packs one of two jobs into a single callable, picked by the kind that the chosen secondary
 * constructor sets. Fields are stored untyped and cast back in invoke, so each constructor's
 * argument order fixes their meaning. Kind 0 joins a channel on an RtcSession. It validates the
 * ids, moves the session from DISCONNECTED to STARTING under its lock, binds waiting remote views
 * to render sinks, then starts the engine, and on any failure it resets the state and releases
 * resources. Kind 1 runs a block, logs an exception and turns it into false, and hands the outcome
 * to the WhipClient on the main thread.
 */
package app.rtc3

import app.channel2.SignalKind
import app.rtc4.CallMode
import app.rtc4.SessionMediaOptions
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import render.ScalingOverrideTarget
import render.SurfaceRendererSink
import render.SurfaceViewRtcTarget
import render.TextureViewRtcTarget
import java.util.concurrent.atomic.AtomicBoolean

internal class ChannelConnectTask private constructor(
    val kind: Int,
    val target: Any,
    val name: String,
    val userId: Any?,
    val extra: Any?,
    val state: Any?
) : () -> Any? {

    /**
     * Kind 0: b is the channel id and d the user id. e is the token passed to engine.start, and f
     * is an optional timeout in milliseconds.
     */
    constructor(
        c: RtcSession,
        b: String,
        d: String,
        e: String,
        signalKind: SignalKind,
        f: Long?
    ) : this(kind = 0, target = c, name = b, userId = d, extra = e, state = f)

    /**
     * Kind 1: c is the work and b the label used in the failure log. d and e are passed with the
     * outcome to runOnceOnMain.
     */
    constructor(
        c: () -> Any?,
        b: String,
        d: AtomicBoolean,
        e: Function1<*, *>,
        f: WhipClient
    ) : this(kind = 1, target = c, name = b, userId = d, extra = e, state = f)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val c = target as RtcSession
                val b = name
                val d = userId as String
                val e = extra as String
                val f = state as Long?
                c.ensureNotReleased()
                // Blank ids are rejected before the character check, so each failure has its own
                // message. All of these throw IllegalArgumentException before the session state is
                // touched.
                require(!b.isBlank()) { "channelId cannot be blank" }
                require(!d.isBlank()) { "userId cannot be blank" }
                require(CharSet2.isAsciiAlphanumeric(b)) { "channelId must contain only ASCII letters and digits" }
                require(CharSet2.isAsciiAlphanumeric(d)) { "userId must contain only ASCII letters and digits" }
                // Only a DISCONNECTED session goes ahead. That session gets a new generation and
                // becomes STARTING in one locked step, so two concurrent calls cannot both start.
                val shouldConnect = synchronized(c.lock) {
                    if (c.state != ConnectionState2.DISCONNECTED) {
                        false
                    } else {
                        c.generation++
                        c.state = ConnectionState2.STARTING
                        true
                    }
                }
                // A session that is already started or starting is not restarted. SessionTask2 is
                // posted with the current generation, and the call returns.
                if (!shouldConnect) {
                    val generation = synchronized(c.lock) { c.generation }
                    c.mainHandler.post(SessionTask2(c, generation))
                    return Unit
                }
                try {
                    // Walks the union of both key sets and skips users that already have a sink,
                    // so a second pass does not bind them twice.
                    for (remoteUser in c.remoteViews.keys + c.boundRenderers.keys) {
                        if (c.remoteSinks[remoteUser] != null) continue
                        // A pending entry cannot be bound to a view here.
                        if (c.boundRenderers[remoteUser] != null) throw ClassCastException()
                        // Only entries in remoteViews carry a view to bind, and other keys are
                        // skipped.
                        val binding = c.remoteViews[remoteUser] ?: continue
                        // A SurfaceViewRenderer gets SurfaceRendererSink, any other SurfaceView
                        // gets SurfaceViewRtcTarget, and a TextureView gets TextureViewRtcTarget.
                        val sink = when (val target = binding.holder) {
                            is SurfaceViewHolder -> target.view.let {
                                (it as? SurfaceViewRenderer)
                                    ?.let(::SurfaceRendererSink)
                                    ?: SurfaceViewRtcTarget(it)
                            }
                            is TextureViewHolder -> target.view.let(::TextureViewRtcTarget)
                            else -> throw NoWhenBranchMatchedException()
                        }
                        val scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL
                        sink.setScalingType(scalingType)
                        // The wrapper, not the raw sink, is stored in the session and engine maps
                        // and attached to the backend.
                        val overrideSink = ScalingOverrideTarget(sink, scalingType)
                        // Entries are keyed by the binding's userId, not by the loop key.
                        val slot = binding.userId
                        c.remoteSinks[slot] = overrideSink
                        val engine = c.engine
                        engine.remoteRenderers[slot] = overrideSink
                        // If a peer is already mapped to this slot, the sink is attached now.
                        // Otherwise it is stored in the engine's remoteViews until one appears.
                        when (val owner = engine.streamUsers.entries.firstOrNull { (_, assigned) ->
                            assigned == slot
                        }?.key) {
                            null -> engine.remoteViews[slot] = overrideSink
                            else -> engine.mediaBackend?.addRenderTarget(owner, overrideSink)
                        }
                    }
                    // Starts a one-to-one call that subscribes to remote audio and video
                    // automatically. The timeout is passed through and may be null.
                    c.engine.start(
                        token = e,
                        roomId = b,
                        userId = d,
                        options = SessionMediaOptions().apply {
                            callType = CallMode.ONE_TO_ONE
                            autoSubscribeAudio = true
                            autoSubscribeVideo = true
                        },
                        timeoutMs = f
                    )
                } catch (throwable: Throwable) {
                    // Covers failures in binding and in engine.start. Going back to DISCONNECTED
                    // lets a later call pass the state check again, and the original throwable is
                    // rethrown after cleanup.
                    synchronized(c.lock) {
                        c.state = ConnectionState2.DISCONNECTED
                    }
                    c.releaseResources()
                    throw throwable
                }
                return Unit
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val c = target as () -> Any?
                val b = name
                val d = userId as AtomicBoolean
                val e = extra as Function1<*, *>
                val f = state as WhipClient
                // The block must return a Boolean or null, because the outcome is cast to Boolean?
                // before it is passed on.
                val result = runCatching(c)
                var outcome = result.getOrNull()
                // A failure is logged with its message and label, and it is reported as false
                // instead of propagating.
                result.exceptionOrNull()?.let { error ->
                    WhipHelper.logWarnWithThrowable("WhipClient", "$b failed: ${error.message}", error)
                    outcome = false
                }
                f.runOnceOnMain(d, e, outcome as Boolean?)
                return Unit
            }
        }
    }
}
