/*
 * Holds one audio session's shared state. It caches the results of the native bridge support
 * probes, runs submitted actions one at a time through a bounded request channel drained on the
 * main thread, and pushes the owner registry's computed state to its listeners. submit first
 * checks support, then tries a non-suspending send; when the channel is full it either rejects or
 * launches a coroutine that waits for room. All coroutines are children of one SupervisorJob, so
 * one failing child does not cancel the rest. At construction, the lazy music session is forced on
 * a background dispatcher.
 */
package app.audio2

import android.content.Context
import app.rtc3.CallState2
import app.rtc3.ErrorReason
import app.rtc3.WebRtcInitializer
import app.core.SessionOptions
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.webrtc.SellyAudioMixer
import org.webrtc.audio.SellyAudioDeviceModule
import unnamed.AudioConfig

class AudioSession(
    context: Context,
    val owner: MediaSessionCore,
    val config: AudioConfig,
    val eventCallback: (Any?) -> Unit,
    val stateCallback: (Any?) -> Unit,
    options: SessionOptions,
) {
    /**
     * Result of the playback probe in checkSupport. It is null until the first probe and
     * afterwards keeps that result, including false, for the life of the session.
     */
    @Volatile
    var cachedPlaybackSupport: Boolean? = null

    /**
     * Result of the isCaptureSupported probe, cached the same way, so a false result is never
     * retried.
     */
    @Volatile
    var cachedCaptureSupport: Boolean? = null

    @Volatile
    var cachedTelecomSupport: Boolean? = null

    /** Whether the WebRTC remote-audio PCM bridge is usable; probed once by [DeviceCallback]. */
    @Volatile
    var webrtcSupport: Boolean? = null

    /**
     * backend is fixed to WEBRTC here, so every time and support check below goes through the
     * WebRTC bridge calls.
     */
    val enabled = true
    val backend = AudioBackend.WEBRTC
    val appContext = context.applicationContext
    val closed = AtomicBoolean(false)
    /**
     * Creation is delegated to the DeviceCallback of kind 0. The value is first forced in init,
     * off the main thread.
     */
    val musicSession = lazy(DeviceCallback(this, 0) as () -> MusicTaskSession)
    /**
     * Read into each PendingRequest when it is built, so a request records the generation current
     * at that moment.
     */
    val generation = AtomicLong()
    /**
     * Incremented by every submit call, including calls that are later rejected, so the numbers
     * can have gaps.
     */
    val requestSequence = AtomicLong()
    val job = SupervisorJob()
    /** A release scheduled for later; cancelled when the session is released at once. */
    val pendingRelease = Job(job)
    /**
     * Main.immediate runs a launch made from the main thread at once, without re-dispatching it.
     */
    val scope = CoroutineScope(job + Dispatchers.Main.immediate)
    /** Handles the session holds open until it is closed (closed and cleared by SessionCloser). */
    val pending = CopyOnWriteArrayList<AutoCloseable>()
    /**
     * Capacity 64. Once 64 requests are waiting, trySend fails and submit falls back to its busy
     * handling.
     */
    val requests = Channel<PendingRequest>(64)
    /**
     * publishState casts every entry to (Any?) -> Unit, so an entry of any other type throws
     * there.
     */
    val listeners = CopyOnWriteArrayList<Any>()
    val stateHolder = StateHolder()
    val controlObserver = ObserverRegistry(owner.registry, DeviceCallback(this, 1))
    val settingsWatcher = SessionGroup(owner.registry.stateStore, DeviceCallback(this, 2), DeviceCallback(this, 3))

    init {
        // Forces the lazy music session on Dispatchers.Default so that building it does not block
        // the main thread.
        scope.launch(Dispatchers.Default) {
            musicSession.value
        }
        // Runs queued actions one at a time, in order, on the main thread. The loop stops only
        // when the channel is closed or the scope is cancelled.
        scope.launch {
            for (request in requests) {
                try {
                    request.action()
                } catch (e: Exception) {
                    // A failing action must not end the loop; later requests still run.
                }
            }
        }
    }

    /** After the publish flag changed: the listeners get the new state. */
    fun onPublish(enabled: Boolean) {
        publishState(this)
    }

    /** After the microphone mute changed: the listeners get the new state. */
    fun onMicrophoneActive(active: Boolean) {
        publishState(this)
    }

    /**
     * Microsecond clock. Example on the RTMP branch: nanoTime 5_000_000 gives 5_000 µs. The WebRTC
     * branch makes sure the native side is initialised before it reads the mixer's monotonic
     * clock.
     */
    fun currentTimeUs(): Long {
        val context = appContext
        if (backend == AudioBackend.RTMP) {
            return System.nanoTime() / 1000
        }
        WebRtcInitializer.ensureInitialized(context)
        return SellyAudioMixer.monotonicTimeUs()
    }

    /**
     * Any exception from the native version call counts as unsupported, and that false result is
     * cached as well.
     */
    fun isCaptureSupported(): Boolean {
        cachedCaptureSupport?.let { return it }
        val supported = runCatching {
            backend == AudioBackend.RTMP || SellyAudioDeviceModule.getCaptureStateBridgeVersion() == 1
        }.getOrDefault(false)
        cachedCaptureSupport = supported
        return supported
    }

    /**
     * Returns null when usable. Returns INVALID_STATE once closed (checked on every call, never
     * cached), and UNSUPPORTED when useNativeAudio is false or the bridge versions are not mixer 2
     * and device module 1.
     */
    fun checkSupport(): ErrorReason? {
        if (closed.get()) return ErrorReason.INVALID_STATE
        if (config.useNativeAudio) {
            val supported = cachedPlaybackSupport ?: runCatching {
                val context = appContext
                var available = true
                if (backend != AudioBackend.RTMP) {
                    WebRtcInitializer.ensureInitialized(context)
                    if (SellyAudioMixer.getBridgeVersion() != 2 || SellyAudioDeviceModule.getBridgeVersion() != 1) {
                        available = false
                    }
                }
                available
            }.getOrDefault(false).also { cachedPlaybackSupport = it }
            if (supported) return null
        }
        return ErrorReason.UNSUPPORTED
    }

    companion object {
        @JvmStatic
        fun publishState(session: AudioSession) {
            val owner = session.owner
            val closed = session.closed
            if (!closed.get()) {
                val snapshot = owner.registry.computeState()
                val runtime = snapshot.runtime
                closed.get()
                val active = runtime.engineRunning
                reasonFromCode(runtime.microphoneError)
                closed.get()
                val available = snapshot.effective.sourceAvailable
                val connected = snapshot.effective.transportExpected
                // Each listener is a state callback and receives the whole snapshot.
                for (listener in session.listeners) {
                    @Suppress("UNCHECKED_CAST")
                    (listener as (Any?) -> Unit).invoke(snapshot)
                }
            }
        }

        @JvmStatic
        fun reasonFromCode(code: Int): ErrorReason? = when (code) {
            1 -> ErrorReason.PERMISSION_REQUIRED
            2 -> ErrorReason.DEVICE_UNAVAILABLE
            3 -> ErrorReason.TIMEOUT
            else -> null
        }

        @JvmStatic
        fun rejected(reason: ErrorReason?): Pair<CallState2, ErrorReason?> =
            Pair(if (reason == null) CallState2.COMPLETED else CallState2.REJECTED, reason)

        @JvmStatic
        fun submit(session: AudioSession, queueIfBusy: Boolean, action: () -> Any?): Pair<CallState2, ErrorReason?> {
            val sequence = session.requestSequence.incrementAndGet()
            val reason = session.checkSupport()
            if (reason != null) {
                return rejected(reason)
            }
            val request = PendingRequest(sequence, session.generation.get(), !queueIfBusy, action)
            // trySend also fails on a closed channel, and isFailure covers both that case and a
            // full channel.
            if (!session.requests.trySend(request).isFailure) {
                return Pair(CallState2.ACCEPTED, null)
            }
            if (session.closed.get()) {
                return rejected(ErrorReason.INVALID_STATE)
            }
            if (!queueIfBusy) {
                return rejected(ErrorReason.RESOURCE_BUSY)
            }
            // The queue is full: wait for room instead of rejecting.
            session.scope.launch {
                // The retried request reads the generation again when the coroutine runs, which
                // can differ from the value at submit time.
                session.requests.send(PendingRequest(sequence, session.generation.get(), false, action))
            }
            return Pair(CallState2.ACCEPTED, null)
        }
    }
}
