/*
 * ClientTask is a callable bound to one WhipClient, an epoch and a mode, and it works on the
 * client's shared fields directly. Modes 0 and 1 are cheap guard checks that compare the epoch
 * with the client's generation counters. The remaining mode starts the local preview in steps. It
 * creates the EGL base, initializes the preview target on the main handler's thread, builds the
 * peer connection factory, then sets up the capturer, video source, texture helper and track. It
 * checks the preview generation again after the slow steps, so a preview that was cancelled or
 * replaced stops part way. It returns false in that case.
 */
package app.rtc3

import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import preview.PreviewTargetInit

// mode 0: whether the preview of generation [epoch] is still requested;
// mode 1: whether work of session generation [epoch] should be abandoned;
// otherwise: starts the local preview, returning true when it was started.
internal class ClientTask(
    val client: WhipClient,
    val epoch: Long,
    val mode: Int,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return when (mode) {
            // True only while the preview is still requested and previewGeneration has not changed
            // since this task was created. Once the counter moves on, every older task of mode 0
            // reports false.
            0 -> client.previewRequested && client.previewGeneration.get() == epoch
            1 -> {
                // A stopped client or a newer session generation means the work should be
                // abandoned. For a current session, only screen-share sessions can be abandoned,
                // and only when the screen source is missing or its stopped flag is null or set.
                // Camera sessions without a screenShareHost get false and keep going.
                if (!client.stopped && epoch == client.sessionGeneration.get()) {
                    if (client.screenShareHost != null) {
                        val screen = client.screenSource
                        if (screen == null) {
                            true
                        } else {
                            val stopped = screen.stopped
                            stopped == null || stopped.get()
                        }
                    } else {
                        false
                    }
                } else {
                    true
                }
            }
            else -> {
                var started = false
                // Example: a task built with epoch 5 while previewGeneration is now 6 skips
                // everything and returns false.
                if (client.previewRequested && !client.released && client.previewGeneration.get() == epoch) {
                    client.stopped = false
                    client.restarting = false

                    if (client.eglBase == null) {
                        // A supplied eglContext is shared when present, so the new EGL base lives
                        // in the same context. Otherwise a standalone EGL base is created. It is
                        // made only once per client.
                        client.eglBase = client.eglContext?.let { EglBase.create(it) } ?: EglBase.create()
                    }
                    client.localRenderer?.let { renderer ->
                        val previewEglBaseContext = client.eglBase!!.eglBaseContext
                        // The mode-0 task is passed in so the target init can check whether this
                        // preview is still wanted.
                        val initTarget = PreviewTargetInit(ClientTask(client, epoch, 0), client, renderer, previewEglBaseContext)
                        val handler = client.mainHandler
                        var initialized = true
                        // When the caller is already on the handler's looper, it calls the init
                        // directly. Posting and then waiting would deadlock, because the posted
                        // block could not run until this method returned.
                        if (handler != null && Looper.myLooper() != handler.looper) {
                            // Run the target init on the handler's thread and wait a bounded time for it.
                            val latch = CountDownLatch(1)
                            val succeeded = AtomicBoolean(false)
                            // Handler.post returns false when the message cannot be queued, for
                            // example when the looper is quitting. That case counts as a failed
                            // init.
                            val posted = handler.post {
                                runCatching { initTarget.invoke() }.onSuccess { succeeded.set(true) }
                                latch.countDown()
                            }
                            if (posted) {
                                try {
                                    // The wait is bounded to 3000 ms. A timeout, or an exception
                                    // thrown inside the posted init, marks the init as failed.
                                    if (!latch.await(3000L, TimeUnit.MILLISECONDS) || !succeeded.get()) {
                                        initialized = false
                                    }
                                } catch (e: InterruptedException) {
                                    // Restores the interrupt flag so callers further up still see
                                    // the interruption.
                                    Thread.currentThread().interrupt()
                                    initialized = false
                                }
                            } else {
                                initialized = false
                            }
                        } else {
                            initialized = runCatching { initTarget.invoke() }.isSuccess
                        }
                        // On any failure the method returns before the factory or capture steps
                        // run. The same warning is logged for a timeout, a thrown init or a failed
                        // post.
                        if (!initialized) {
                            WhipHelper.logWarn("WhipClient", "Init local preview target timed out on main thread")
                            return false
                        }
                    }

                    // Checked again because the main-thread wait may have taken up to three
                    // seconds, during which the preview could have been cancelled.
                    if (client.previewRequested && client.previewGeneration.get() == epoch) {
                        // The factory is built once and reused by later starts. Its encoder
                        // factory gets the EGL context, with the Intel VP8 encoder off and H.264
                        // High profile on.
                        if (client.peerFactory == null) {
                            val previewEglBaseContext = client.eglBase!!.eglBaseContext
                            val audioBridge = client.getAudioBridge()
                            client.peerFactory = audioBridge.createPeerConnectionFactory(
                                PeerConnectionFactory
                                    .builder()
                                    .setOptions(PeerConnectionFactory.Options())
                                    .setVideoEncoderFactory(
                                        DefaultVideoEncoderFactory(
                                            previewEglBaseContext,
                                            false,
                                            true
                                        )
                                    )
                                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(previewEglBaseContext))
                            )
                        }

                        // Audio-only mode turns camera and video off under captureLock and creates
                        // no capturer or track. It still counts as a successful start.
                        if (client.config.isAudioOnly) {
                            synchronized(client.captureLock) {
                                client.cameraEnabled = false
                                client.videoEnabled = false
                            }
                            client.captureActive = false
                            client.audioOnlyCapture = true
                            client.dispatchState(ConnectionState.Idle, "初始化纯音频采集", null)
                            started = true
                        } else {
                            var previewCapturer = client.videoCapturer
                            // The capturer is created once and cached. It can stay null when no
                            // camera capturer is available.
                            if (previewCapturer == null) {
                                previewCapturer = client.createCameraCapturer(CameraEventsListener(client))
                                client.videoCapturer = previewCapturer
                            }
                            // A missing capturer is reported only when the camera is wanted and no
                            // screen share is active or hosted. Setup still continues after the
                            // report.
                            if (previewCapturer == null && client.cameraEnabled && !client.screenShareActive && client.screenShareHost == null) {
                                client.failureCallback?.invoke(CallState.FAILED, client.classifyCameraError("No camera capturer"))
                            }

                            // The decision picks the capture format from the configured size and
                            // fps. startCapture below reads the capture width, height and fps from
                            // client fields after this decision has been applied.
                            val decision = client.chooseCaptureFormat(
                                client.config.width,
                                client.config.height,
                                client.config.fps
                            )
                            WhipClient.logCaptureDecision(
                                "preview",
                                client.config.width,
                                client.config.height,
                                client.config.fps,
                                decision
                            )
                            client.applyCaptureResult(decision)

                            if (client.videoSource == null) {
                                // The source is created once with isScreencast false and kept
                                // across restarts.
                                client.videoSource = client.peerFactory!!.createVideoSource(false)
                            }

                            client.updateOutputFormat2("preview/${decision.reason}")
                            if (client.textureHelper == null) {
                                val previewEglBaseContext = client.eglBase!!.eglBaseContext
                                // The texture helper runs on a thread named CaptureThread and
                                // shares the preview's EGL context. The sink pipeline is updated
                                // only when the helper is newly created.
                                client.textureHelper = SurfaceTextureHelper.create("CaptureThread", previewEglBaseContext)
                                client.updateSinkPipeline()
                            }

                            val source = client.videoSource
                            val helper = client.textureHelper
                            if (source != null && helper != null) {
                                // The client's observer wraps the source's observer, so frames
                                // pass through the client before they reach the source.
                                val observer = client.createObserver(source.capturerObserver)
                                client.capturerObserver = observer
                                previewCapturer?.initialize(helper, client.appContext, observer)
                                // Capture starts only when there is no audio bridge, or when the
                                // client says video should be sent. Otherwise the capturer is
                                // initialized but left idle, and captureActive is false.
                                if (previewCapturer != null && (client.audioBridge == null || client.shouldSendVideo())) {
                                    previewCapturer.startCapture(client.captureWidth, client.captureHeight, client.captureFps)
                                    client.captureActive = true
                                    client.markCaptureFrozen("preview")
                                } else {
                                    client.captureActive = false
                                }
                                client.applyCaptureSinks()
                                client.notifyPreviewState()

                                // trackLock guards both creating the track and attaching sinks.
                                // The track is created once with the id ARDAMSv0. Each addSink
                                // call is wrapped in runCatching, so a failure on one sink does
                                // not stop the rest from being attached.
                                synchronized(client.trackLock) {
                                    if (client.videoTrack == null) {
                                        client.videoTrack = client.peerFactory!!.createVideoTrack("ARDAMSv0", client.videoSource)
                                    }
                                    client.localRenderer?.let { renderer ->
                                        runCatching { client.videoTrack?.addSink(renderer.videoSink()) }
                                    }
                                    for (sink in client.extraPreviewSinks) {
                                        runCatching { client.videoTrack?.addSink(sink) }
                                    }
                                }

                                // This is the final cancellation check. Everything created so far
                                // stays in place, but started stays false and no Idle state is
                                // sent.
                                if (!client.previewRequested || client.previewGeneration.get() != epoch) {
                                    WhipHelper.logVerbose("WhipClient", "startPreview cancelled after capture initialization")
                                } else {
                                    client.dispatchState(ConnectionState.Idle, "初始化预览", null)
                                    client.audioOnlyCapture = false
                                    client.refreshScreenSource()
                                    val captureWidth = client.captureWidth
                                    val captureHeight = client.captureHeight
                                    val captureFps = client.captureFps
                                    WhipHelper.logVerbose("WhipClient", "startPreview: preview started ${captureWidth}x$captureHeight@$captureFps")
                                    started = true
                                }
                            }
                        }
                    }
                }
                // Only two paths set this to true: the audio-only path, and the video path when
                // both the source and the texture helper exist and the preview is still current.
                started
            }
        }
    }
}
