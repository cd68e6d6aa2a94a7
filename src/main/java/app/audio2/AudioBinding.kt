/*
 * Wraps one audio mixer and device module for a single peer connection factory, driven by an
 * AudioIntentState. createPeerConnectionFactory must run once first. After that, updateConfig and
 * setSuspended push intent into the mixer through applyConfig, and captureSnapshot reads status
 * back. The sync channel is shared with the external delivery driver: applyConfig wakes the driver
 * when sources change, and retire hands the channel over for draining. The owner registry's
 * backend and fallbackBackend fields track whether this binding is active, retired or released.
 */
package app.audio2

import android.content.Context
import android.media.AudioDeviceInfo
import app.channel2.ValueSupplier
import app.core3.TypedHolder
import app.dispatch.DispatchLambda
import app.media3.ReceiverDispatcher
import app.media2.ExternalPlayoutFeed
import app.rtc3.AudioRouteManager
import app.ui.util.DispatcherHolder
import app.utils.MediaUtils
import org.webrtc.PeerConnectionFactory
import org.webrtc.SellyAudioEncoderFactoryFactory
import org.webrtc.SellyAudioMixer
import org.webrtc.audio.SellyAudioDeviceModule

internal class AudioBinding(
    private val lease: ScopedLease,
    @JvmField val context: Context,
    @JvmField val audioDeviceModule: SellyAudioDeviceModule,
    @JvmField val audioMixer: SellyAudioMixer,
    private val deliveryDriver: ExternalAudioSink
) {
    /**
     * When this bridge version is not 1, externalFeed stays null, the external playout gain is
     * never set, and external local playback never contributes.
     */
    private val externalBridge = SellyAudioMixer.getExternalPlayoutBridgeVersion() == 1
    private val deviceDispatch = TypedHolder(audioMixer, 0)
    private val externalFeed = if (externalBridge) ExternalPlayoutFeed(audioMixer) else null
    /**
     * applyConfig writes this channel's pendingUpdate and version, then invokes keyHandle to wake
     * the driver.
     */
    val sync = AudioSyncController(
        ValueSupplier(8),
        ReceiverDispatcher(0, deliveryDriver, ExternalAudioSink::class.java, "ensureDeliveryThread", "ensureDeliveryThread()V", 0, 10)
    )
    private val micGuard = LockedSinkGuard(TypedHolder(audioMixer, 1))
    private val musicGuard = audioMixer.takeIf { SellyAudioMixer.getMusicBridgeVersion() == 1 }
        ?.let { LockedSinkGuard(TypedHolder(it, 2)) }
    val localPlayoutGuard =
        audioMixer.takeIf { SellyAudioMixer.getLocalPlayoutClockBridgeVersion() == 1 }
            ?.let { LockedSinkGuard(DispatcherHolder(it, 27)) }
    /** Speaker mute (DispatchLambda kind 22) sets the local playout output gain when this bridge is there. */
    val useOutputGain = SellyAudioMixer.getLocalPlayoutBridgeVersion() == 1

    var intent = AudioIntentState(); private set
    /**
     * The last* fields hold what applyConfig last pushed, so later calls send only changes.
     */
    private var configured = false
    private var lastExternalContributes = false
    private var lastLocalPlayback = false
    private var lastEnabled = false
    private var lastScreenAccepted = false
    private var lastMusicAccepted = false
    /**
     * Set before any setup step, so even a bind that fails partway leaves the binding single-use.
     */
    private var bound = false
    @Volatile var retired = false; private set
    private var suspended = false
    private var encoderFactory: SellyAudioEncoderFactoryFactory? = null

    /**
     * Throws IllegalStateException if the binding is retired or already bound. The encoder factory
     * is kept so captureSnapshot can read its format and retire can close it.
     */
    @Synchronized
    fun createPeerConnectionFactory(builder: PeerConnectionFactory.Builder): PeerConnectionFactory {
        check(!retired && !bound) { "Audio binding cannot be reused" }
        bound = true
        routeHandle = AudioRouteManager.activate(
            context, "WebRtcPublishingAudio", "SOURCE_MIX", true,
            15,
            null, lease.owner.usage, BackendValueProvider(this, 0) as () -> AudioDeviceInfo?
        )
        sourceHandle = lease.owner.tracker.acquire(
            BackendValueProvider(this, 1) as () -> AudioFocusController?,
            DispatchLambda(this, 22) as (Boolean) -> Unit
        )
        val factory = SellyAudioEncoderFactoryFactory()
        builder.setAudioEncoderFactoryFactory(factory)
        encoderFactory = factory
        builder.setAudioDeviceModule(audioDeviceModule)
        return audioMixer.createPeerConnectionFactory(builder)
    }

    var microphoneReleased = false; private set
    /**
     * Retires first, then releases the device module at most once across calls. Returns true only
     * when the capture session is idle; only then is the lease closed and the registry's fallback
     * reference dropped, so callers may call again until it succeeds.
     */
    fun tryRelease(): Boolean {
        retire()
        val released = synchronized(this) {
            if (!microphoneReleased) {
                audioDeviceModule.release(); microphoneReleased = true
            }
            audioDeviceModule.isCaptureSessionIdle.also { if (it) lease.close() }
        }
        if (released) {
            val control = lease.owner.registry
            synchronized(control) {
                if (control.fallbackBackend == this) control.fallbackBackend = null
            }
        }
        return released
    }

    /**
     * Takes the registry lock and then this binding's lock, one after the other and never nested.
     * The registry step runs only while this binding is the backend, and it demotes the binding to
     * fallbackBackend. The teardown runs once; later calls stop at the retired check.
     */
    fun retire() {
        val control = lease.owner.registry
        synchronized(control) {
            if (control.backend == this) {
                // Retiring the active binding also turns off screen and music and bumps the
                // revision. Mask 533 keeps publish, mute, external input and local playback.
                control.intent = AudioIntentState.copy(control.intent, false, false, 533)
                control.backend = null
                control.fallbackBackend = this
                control.revision += 1L
            }
        }
        synchronized(this) {
            if (retired) return
            retired = true
            AudioRouteManager.release(routeHandle); routeHandle = null
            runCatching { sourceHandle?.close() }; sourceHandle = null
            // Hand the sync channel to the driver so it can drain before removal.
            // Only a channel still in the active set is queued for draining; the driver is woken
            // either way.
            if (ExternalAudioDelivery.listeners.contains(sync)) {
                ExternalAudioDelivery.sinks.add(sync)
            }
            deliveryDriver.ensureDeliveryThread()
            micGuard.close()
            musicGuard?.close()
            localPlayoutGuard?.close()
            encoderFactory?.close(); encoderFactory = null
            audioMixer.close()
        }
    }

    private var routeHandle: Long? = null
    private var sourceHandle: AutoCloseable? = null

    /**
     * Throws if retired. The module's capture switch is touched only when
     * microphoneCaptureRequested flips.
     */
    @Synchronized
    fun updateConfig(next: AudioIntentState) {
        check(!retired) { "Audio binding is retired" }
        val was = intent.microphoneCaptureRequested; intent = next
        if (was != next.microphoneCaptureRequested)
            audioDeviceModule.setMicrophoneCaptureEnabled(next.microphoneCaptureRequested)
        applyConfig()
    }

    @Synchronized
    fun setSuspended(value: Boolean) {
        if (retired) return; suspended = value; applyConfig()
    }

    /** Whether the channel may publish this binding's audio ([setSuspended] holds that flag). */
    fun setActive(active: Boolean) = setSuspended(active)

    /**
     * Runs under the caller's lock and forwards a change to the driver or a guard only when its
     * value differs from the last one sent.
     */
    private fun applyConfig() {
        val runtime =
            AudioRuntimeState(true, suspended, false, false, false, false, 0)
        val flags = MediaUtils.resolveFlags(intent, runtime)
        // Requested and unmuted at volume 0.8 gives 0.8; not requested, or muted, gives 0f.
        val microphone =
            if (!intent.microphoneCaptureRequested || intent.microphoneMuted) 0f else intent.microphoneVolume
        check(
            audioMixer.configure(
                flags.publishAllowed, microphone,
                intent.externalVolume, intent.screenVolume
            )
        )
        val contribute = externalBridge && intent.externalEnabled &&
                intent.externalLocalPlaybackEnabled
        if (externalBridge) check(audioMixer.configureExternalPlayoutGain(intent.externalPlayoutVolume))
        val acceptExternal = flags.acceptExternalFrames
        val wake = sync.keyHandle
        // Posts on the first call or when either flag changed. For example, accept true with
        // contribute false posts the device dispatch and no external feed.
        if (!configured || lastExternalContributes != acceptExternal || lastLocalPlayback != contribute) {
            sync.pendingUpdate.set(
                SourcePair(
                    if (acceptExternal) deviceDispatch else null,
                    if (contribute) externalFeed else null
                )
            )
            wake.invoke(); configured = true
        }
        // Only a true-to-false change of externalEnabled bumps version.
        if (lastEnabled && !intent.externalEnabled) {
            sync.version.incrementAndGet(); wake.invoke()
        }
        lastEnabled = intent.externalEnabled
        lastExternalContributes = acceptExternal; lastLocalPlayback = contribute
        // Both last values start false, so a flag that never turns true never calls releaseLocked.
        if (lastScreenAccepted != flags.acceptScreenFrames) {
            lastScreenAccepted = flags.acceptScreenFrames
            micGuard.releaseLocked(flags.acceptScreenFrames)
        }
        if (lastMusicAccepted != flags.acceptMusicFrames) {
            lastMusicAccepted = flags.acceptMusicFrames
            musicGuard?.releaseLocked(flags.acceptMusicFrames)
        }
    }

    /**
     * A null capture state gives engine and hardware false, error 0 and no evidence. Retirement
     * forces engine false, which also clears external, guard validity and format.
     */
    @Synchronized
    fun captureSnapshot(): RuntimeState {
        val state = audioDeviceModule.captureState
        val engine = state?.engineRunning == true && !retired
        val hardware = state?.hardwareActive == true
        val error = state?.error ?: 0
        val published = !retired && suspended && intent.publishEnabled
        // External playout counts as live if a frame was played within the last 200 ms.
        val external = engine && run {
            val now = SellyAudioMixer.monotonicTimeUs()
            val lastPlayUs = sync.lastPlayUs.get()
            lastPlayUs >= 0L && now - lastPlayUs < 200000L
        }
        val micValid = engine && micGuard.isFocusValid()
        val musicValid = engine && musicGuard?.isFocusValid() == true
        // Only a three-value array with a positive second value and a third in 1..15 is read. An
        // unknown first value gives a null format.
        val format = if (engine) encoderFactory?.format?.takeIf { it.size == 3 && it[1] > 0 && it[2] in 1..15 }
            ?.let { values ->
                when (values[0]) {
                    1 -> "OPUS"
                    2 -> "AAC"
                    3 -> "PCMA"
                    4 -> "PCMU"
                    5 -> "G722"
                    6 -> "L16"
                    else -> null
                }?.let { EncodedAudioFormat(it, values[1], values[2]) }
            } else null
        // Any exception while reading these fields gives null evidence. A systemSilenced value
        // other than 0 or 1 becomes null.
        val evidence = state?.runCatching {
            CaptureEvidence(requestId, recordedFrames, lastRecordedFrameNs, when (systemSilenced) {
                0 -> false
                1 -> true
                else -> null
            })
        }?.getOrNull()
        return RuntimeState(
            engine, hardware, error, published, evidence, format,
            external, micValid, musicValid
        )
    }

}
