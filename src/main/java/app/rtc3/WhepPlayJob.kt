/*
 * Runs one attempt to play a WHEP stream and hands the rest of the negotiation to WebRTC
 * callbacks. run resolves the HTTP route and may rewrite its URLs, then sets up WebRTC, the
 * watchdog and frame crypto on the shared WhepClient. Next it builds a PeerConnectionFactory if
 * the client has none, then creates a PeerConnection whose holder it publishes only while
 * sessionId is still the client's current session. It adds receive-only video and audio
 * transceivers and starts createOffer with an observer that carries the route and retry settings.
 * The companion launches at most one watchdog job once the holder is published and both readiness
 * flags are set.
 */
package app.rtc3

import app.audio2.AudioFocusController
import app.audio2.AudioManagementState
import app.decoder.HardwareOnlyDecoderFactory
import app.timeline.ResultUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoDecoderFactory
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.VideoDecoderFactory
import org.webrtc.audio.AudioDeviceModule

class WhepPlayJob(
    private val client: WhepClient,
    private val url: String,
    private val request: WhepConfig,
    private val sessionId: Long,
    private val reconnect: Boolean,
    private val retryDelayMs: Long,
) {
    suspend fun run() {
        // These two flags and holderRef are shared with OfferObserver and are the state
        // startWhenReady checks before it launches the watchdog.
        val holderReady = AtomicBoolean(false)
        val sessionActive = AtomicBoolean(false)
        // Stays empty until the holder is published under holderLock, so readers that see null
        // must treat the session as not ready.
        val holderRef = Ref.ObjectRef<PeerConnectionHolder?>()

        try {
            val resolvedConfig: HttpRoute = client.resolveHttpRoute(url, request)
            val rawWhepUrl = url

        // Rewrite the connect and play URLs when the request asks for it
        val urlRewritten = ResultUtils.shouldRewrite(resolvedConfig.url, request.forceExactUrl)
        val currentConfig: HttpRoute = if (urlRewritten) {
            resolvedConfig.copy(
                url = ResultUtils.rewriteUrl(resolvedConfig.url),
                publicUrl = ResultUtils.rewriteUrl(resolvedConfig.publicUrl),
            )
        } else {
            resolvedConfig
        }

        val transformedUrl = currentConfig.publicUrl
        WhipHelper.logInfo("WhepClient", "Starting WHEP play from: $transformedUrl (connect=${currentConfig.url}, host=${currentConfig.hostHeader ?: ""}, orig=$rawWhepUrl) [session=$sessionId]")

        // Stored before any factory or connection work, so the request is recorded even if a later
        // step fails.
        client.lastConfig = request

        // Must precede PeerConnectionFactory.builder(), which needs WebRTC's global
        // initialization.
        WebRtcInitializer.ensureInitialized(client.appContext)

        client.startWatchdog()

        client.setupFrameCrypto(request)

        // The decoder strategy of the first created factory is kept for this client instance.
        val strategyResolution = client.decoderOverride ?: WhepClient.resolveDecodeStrategy(request)
        if (client.peerFactory == null) {
            // Reuses an open audio session and opens a new one only when none is held.
            client.mediaResource = client.mediaResource ?: AudioManagementState.instance.openSession()

            val javaAudioDeviceModule: AudioDeviceModule? = client.createAudioDeviceModule()

            val decoderFactory: VideoDecoderFactory = when (strategyResolution) {
                // AUTO and SOFTWARE get the same factory, so they differ only in the recorded
                // modes below.
                VideoDecodeStrategy.AUTO, VideoDecodeStrategy.SOFTWARE -> DefaultVideoDecoderFactory(client.workerLazy.value as EglBase.Context?)
                VideoDecodeStrategy.HARDWARE -> HardwareVideoDecoderFactory(client.workerLazy.value as EglBase.Context?)
                VideoDecodeStrategy.HARDWARE_ONLY -> HardwareOnlyDecoderFactory()
                VideoDecodeStrategy.SOFTWARE_ONLY -> SoftwareVideoDecoderFactory()
            }

            // Remember the codec names the decoder factory supports
            run {
                val supportedCodecs = decoderFactory.supportedCodecs
                // Names are stored upper-cased, for example "vp8" becomes "VP8".
                client.offeredMediaLines = supportedCodecs.map { c -> c.name.uppercase() }.toList()
            }

            // Hardware-only mode fails instead of falling back to software decoding
            if (strategyResolution == VideoDecodeStrategy.HARDWARE_ONLY) {
                // An empty codec list means no usable hardware decoder, so the audio module is
                // released here because nothing else will own it after this return.
                if (decoderFactory.supportedCodecs.isEmpty()) {
                    javaAudioDeviceModule?.release()
                    client.failWithDecoderError(8001, "No WebRTC hardware video decoder is available")
                    return
                }
            }

            val factoryBuilder = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(client.workerLazy.value as EglBase.Context?, true, true))
                .setVideoDecoderFactory(decoderFactory)

            // The field trials are only logged here; the builder does not receive them.
            val fieldTrialsString = "WebRTC-ForcePlayoutDelay/min_ms:0,max_ms:500/" +
                "WebRTC-ZeroPlayoutDelay/" +
                "min_pacing:16ms," +
                "max_decode_queue_size:5/"
            WhipHelper.logInfo("WhepClient", "Creating WHEP PeerConnectionFactory with fieldTrials=$fieldTrialsString")
            if (javaAudioDeviceModule != null) factoryBuilder.setAudioDeviceModule(javaAudioDeviceModule)

            val factory: PeerConnectionFactory?
            try {
                if (javaAudioDeviceModule != null) {
                    // Audio focus is acquired before the factory exists, and its callback mutes or
                    // unmutes the speaker of this audio module; the handle is kept so the catch
                    // block can close it.
                    client.closeableResource = client.audioFocus?.acquire({ LazyValueSupplier(client, 3)() as AudioFocusController? }) { muted -> javaAudioDeviceModule.setSpeakerMute(muted) }
                }
                factory = factoryBuilder.createPeerConnectionFactory()
                client.audioDeviceModule = javaAudioDeviceModule
                // Remember the strategy that selected this factory and the one the request asked for.
                client.decoderOverride = strategyResolution
                client.appliedDecoderMode = request.videoDecodeStrategy
                // True when the strategy that built the factory differs from the one requested,
                // for example an override of HARDWARE with a request of AUTO.
                client.videoRejected = client.decoderOverride !=
                    client.appliedDecoderMode
                client.peerFactory = factory
            } catch (e: Exception) {
                // Undoes the focus and audio work from the try block so a failed factory build
                // leaves no held resources, then records a null factory for the check below.
                client.closeableResource?.close()
                client.closeableResource = null
                javaAudioDeviceModule?.release()
                WhipHelper.logWarn("WhepClient", "createPeerConnectionFactory failed: ${e.message}")
                client.peerFactory = null
            }
        }

        val pcFact = client.peerFactory
        // Reached only when a factory build failed; HARDWARE_ONLY reports a decoder error, and
        // every other strategy cleans up and reports a failed state.
        if (pcFact == null) {
            WhipHelper.logError("WhepClient", "Failed to create PeerConnectionFactory")
            if (strategyResolution == VideoDecodeStrategy.HARDWARE_ONLY) {
                client.failWithDecoderError(8001, "Failed to create WebRTC hardware decoder factory")
            } else {
                client.reportState(PlayerState.SCPlayerStateFailed, "创建WebRTC工厂失败", null)
                client.cleanup(null)
            }
            return
        }

        // --- Sub-phase: Create and configure PeerConnection ---

        // A different decoder strategy needs a new client instance.
        val previousDecoderMode = client.appliedDecoderMode
        // Once a factory exists, appliedDecoderMode holds the first request's strategy. On the
        // first run it equals request.videoDecodeStrategy, so this fails only for later requests.
        if (previousDecoderMode != null && previousDecoderMode != request.videoDecodeStrategy) {
            client.failWithDecoderError(8001, "WHEP decoder strategy changed within one client instance")
            return
        }

        // With no ICE servers, only local host candidates are gathered; TCP candidates are allowed
        // and gathering continues after the first pass.
        val rtcConfig = PeerConnection.RTCConfiguration(emptyList<PeerConnection.IceServer>()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            enableCpuOveruseDetection = false
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        }

        val offerObserver = OfferObserver(sessionActive, client, sessionId, holderRef, holderReady, request)

        val pc = pcFact.createPeerConnection(rtcConfig, offerObserver)
        if (pc == null) {
            WhipHelper.logError("WhepClient", "Failed to create peer connection")
            client.reportState(PlayerState.SCPlayerStateFailed, "创建WebRTC连接失败", null)
            client.cleanup(null)
            return
        }

        val holder = WhipHelper.newPeerConnectionHolder(pc)
        // The session check and the swap share one lock, so a superseded session can never
        // overwrite a newer session's holder; any previous holder of the client is released unless
        // it is this same instance.
        val sessionOk = synchronized(client.holderLock) {
            isSessionCurrent(client, sessionId).let { current ->
                if (!current) return@let false
                val prevHolder = client.pcHolder
                if (prevHolder != null && prevHolder !== holder) {
                    client.releaseHolder(prevHolder, null)
                }
                client.pcHolder = holder
                true
            }
        }
        if (!sessionOk) {
            WhipHelper.logInfo("WhepClient", "Session $sessionId expired before publish, releasing orphan holder")
            // The new connection was never published, so it is released here to avoid leaking it.
            client.releaseHolder(holder, null)
            return
        }
        // Set only after publishing, so startWhenReady never sees a holder that the client does
        // not own.
        holderRef.element = holder

        // --- Sub-phase: Add transceivers ---
        var audioTransceiver: RtpTransceiver? = null
        try {
            var transceiverSetupOk = false
            // Every use of the connection is wrapped in acquire and release and checks disposed,
            // so a holder released on another thread is not touched.
            if (holder.acquire()) {
                try {
                    if (!holder.disposed) {
                        holder.connection.addTransceiver(
                            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
                        )
                        audioTransceiver = holder.connection.addTransceiver(
                            MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
                        )
                        transceiverSetupOk = true
                    }
                } finally {
                    holder.release()
                }
            }
            // Acquire failed or the holder was disposed, so the attempt stops quietly with no
            // failure state.
            if (!transceiverSetupOk) {
                WhipHelper.logInfo("WhepClient", "Session $sessionId holder closed before addTransceiver")
                return
            }
        } catch (e: Exception) {
            // An exception here is only logged, and the offer is still created; audioTransceiver
            // stays null if the failure came before the audio transceiver was added.
            WhipHelper.logWarn("WhepClient", "addTransceiver failed or not supported: ${e.message}")
        }

        client.applyAacCodecPreference(audioTransceiver)

        // --- Sub-phase: Create offer ---
        val offerConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }

        // The offer result arrives asynchronously in this observer, which receives both the
        // resolved and the rewritten route along with reconnect and retryDelayMs.
        val createOfferObserver = CreateOfferObserver(sessionId, client, request, holder, currentConfig, reconnect, urlRewritten, resolvedConfig, retryDelayMs)
        var offerCreated = false
        if (holder.acquire()) {
            try {
                if (!holder.disposed) {
                    holder.connection.createOffer(
                        createOfferObserver,
                        offerConstraints,
                    )
                    offerCreated = true
                }
            } finally {
                holder.release()
            }
        }
        // A holder closed between the transceiver step and this one only logs a warning and
        // reports no failure.
        if (!offerCreated) {
            WhipHelper.logWarn("WhepClient", "Session $sessionId holder closed before createOffer")
        }
        } catch (e: CancellationException) {
            // Cancellation ends the job with a log only, with no cleanup and no failed state.
            WhipHelper.logInfo("WhepClient", "WHEP play job cancelled [session=$sessionId]")
        } catch (e: Exception) {
            WhipHelper.logError("WhepClient", "Error in WHEP play", e)
            // Cleanup runs before the failed state is reported.
            client.cleanup(null)
            client.reportState(PlayerState.SCPlayerStateFailed, e.message ?: e.toString(), null)
        }
    }

    companion object {
        // Starts the watchdog job once the holder is published and both flags are set
        fun startWhenReady(holderRef: Ref.ObjectRef<PeerConnectionHolder?>, sessionActive: AtomicBoolean, holderReady: AtomicBoolean, client: WhepClient, sessionId: Long) {
            // Safe to call repeatedly, because it returns until the holder is published, the
            // session is current and both flags are set.
            val holder = holderRef.element
            if (holder == null || !isSessionCurrent(client, sessionId)) return
            if (!sessionActive.get() || !holderReady.get()) return
            // A non-null backoffJob means a watchdog is already running, so a second call while it
            // runs launches nothing.
            if (client.reconnectEnabled && client.backoffJob == null) {
                // The identity hash ties the watchdog to this exact holder instance rather than to
                // the session id alone.
                val generation = System.identityHashCode(holder)
                client.backoffJob = client.scope.launch(Dispatchers.Default) {
                    client.acquireWatchdogFor(
                        holder = holder,
                        sessionId = sessionId,
                        generation = generation,
                    )
                }.also { job ->
                    job.invokeOnCompletion {
                        // Clears the field only if it still points at this job, so a finishing old
                        // job cannot erase a newer one.
                        if (client.backoffJob === job) client.backoffJob = null
                    }
                }
            }
        }

        /**
         * Any token value other than sessionId means this session has been superseded and its work
         * should stop.
         */
        @JvmStatic
        fun isSessionCurrent(client: WhepClient, sessionId: Long): Boolean = client.sessionToken.get() == sessionId
    }
}
