/*
 * Drives the local WHIP publisher and the remote players for one room. applyServerUpdate takes the
 * server's auth payload, stores the publish URL and host header, and either reroutes a live
 * publisher or calls startPublish. It then reconciles peers with the participant list through
 * removePeer and upsertPeer. startPublish builds a publisher only after taking a capture slot from
 * PublisherRegistry, and calls onCaptureRecovery when no slot is free. publishStarting,
 * publisherLock and stopped keep concurrent starts and a stop from leaving two publishers or a
 * held slot behind, and setRuntimeConfig keeps only the newest config revision.
 */
package app.rtc4

import app.callbacks.CallbackAdapter
import app.core2.MultiFieldRecord
import app.capture.ProcessorConfig
import app.error.TypedException
import app.task.ActionRunnable
import app.registry.PublisherRegistry
import app.rtc3.CallbackDispatcher
import app.rtc3.ConnectionState
import app.rtc3.ForwardingCallback
import app.rtc3.HttpClient
import app.rtc3.WhipClient
import app.rtc3.HttpRoute
import app.rtc3.Orientation
import app.rtc3.SourcePolicy
import app.rtc3.StreamConfig
import app.rtc3.VideoBitrateRange
import app.rtc3.WhipRouteTask
import agora.engine.SessionTask
import com.pedro.encoder.input.video.CameraHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URI
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class RoomPublishController(
    val room: RtcCallCore,
) {
    /**
     * Publish endpoint from the last server update. While it is null, a new publisher only starts
     * preview.
     */
    private var publishUrl: String? = null
    /**
     * Host header that goes with publishUrl; blank values are stored as null.
     */
    private var secondaryUrl: String? = null

    /**
     * startPublish assigns this only inside publisherLock, and only while stopped is false and no
     * publisher is set; it is read without the lock elsewhere.
     */
    @Volatile
    @JvmField
    var publisher: WhipClient? = null
    /**
     * Remote players keyed by user id; upsertPeer never adds the local user.
     */
    val peers = ConcurrentHashMap<String, RemoteStreamPlayer>()
    /**
     * Server idle timeout in milliseconds. It stays 0 until a positive value arrives, and is
     * copied into each publisher.
     */
    private var timeoutMs = 0L
    /**
     * Newest runtime config by revision. When a publisher is built, it takes precedence over
     * room.encodingSnapshot.
     */
    @Volatile
    private var runtimeConfig: InteractiveVideoRuntimeConfig? = null
    val publisherLock = Any()
    /**
     * Lets only one thread at a time build a publisher; other callers return at once.
     */
    private val publishStarting = AtomicBoolean(false)
    @JvmField
    val released = AtomicBoolean(false)
    /**
     * Ensures this controller registers only one completion callback on the registry's pending
     * recovery.
     */
    val recoveryScheduled = AtomicBoolean(false)
    /** Set once the recovery of a capture quarantine is observed for this controller. */
    val quarantineObserved = AtomicBoolean(false)
    @JvmField
    val stopped = AtomicBoolean(false)
    /**
     * Copied into the publisher under its stateLock on every startPublish.
     */
    var audioSendEnabled = true
    @Volatile
    private var cameraFacing = room.cameraFacing

    init {
        // Called at construction, before any publisher reads room.eglBase?.eglBaseContext as its
        // shared context.
        room.eglBase()
    }

    /**
     * Handles a missing capture slot. It emits a recoverable CAPTURE error that does not end the
     * session, whose detail code shows whether the registry circuit is open. It posts a
     * RECONNECTING event with a user-facing message for the local user and queues
     * CaptureRecoveryTask on the main handler. Once per controller, it also hooks the registry's
     * pending recovery future.
     */
    fun onCaptureRecovery() {
        // Each registry field is read under PublisherRegistry.lock.
        val circuitOpen =
            synchronized(PublisherRegistry.lock) {
                PublisherRegistry.circuitOpen
            }
        room.emitError(
            InteractiveFailureContext(
                errorCode = "CAPTURE_RECOVERY_PENDING",
                phase = "CAPTURE_RECOVERY",
                recoverable = true,
                failureScope = "CAPTURE",
                endsSession = false,
                classificationSource = "CAPTURE_QUARANTINE",
                transportDetailCode = if (circuitOpen) "CAPTURE_CIRCUIT_OPEN" else "CAPTURE_RECOVERY_PENDING",
                peerUserId = room.config.userId,
            ),
        )
        room.postRemoteStreamEvent(
            room.config.userId,
            RemoteStreamEvent.RECONNECTING,
            2,
            "旧视频采集资源仍在安全回收，请稍后重试",
        )
        room.mainHandler.post(
            CaptureRecoveryTask(
                room,
                circuitOpen,
            ),
        )
        val pendingRecovery =
            synchronized(PublisherRegistry.lock) {
                PublisherRegistry.pendingRecovery
            }
        // compareAndSet lets repeated calls register just one callback. With no pending future,
        // nothing is registered and recoveryScheduled stays false, so a later call can still
        // register.
        if (pendingRecovery != null && recoveryScheduled.compareAndSet(false, true)) {
            pendingRecovery.whenComplete(
                CallbackDispatcher(
                    ForwardingCallback(2, this, room),
                    3,
                ),
            )
        }
    }

    /**
     * With no publisher, this builds one, then starts preview when there is no URL or publishes to
     * publishUrl when there is one. With a publisher, it reapplies config, send state, callbacks
     * and sinks, and starts preview only for forcePreview with no URL. forcePreview=false with no
     * URL and no publisher does nothing.
     */
    fun startPublish(forcePreview: Boolean) {
        if (stopped.get()) return

        val localPublishUrl = publishUrl
        if (localPublishUrl == null && !forcePreview && publisher == null) {
            return
        }

        val cameraEnabled = room.videoEnabled
        val sendActive = room.isVideoPublishing()
        // The camera, sending and audio flags are read once, so the publisher gets one consistent
        // set.
        val audioSendEnabled = this.audioSendEnabled
        val currentPublisher =
            publisher ?: run {
                val localRenderer = room.localRenderTarget
                // Another caller is already building a publisher, so this call returns. The
                // finally clause clears the flag on every exit path.
                if (!publishStarting.compareAndSet(false, true)) {
                    return
                }
                try {
                    // Host part of the URL. A null URL, or one that URI cannot parse or that has
                    // no host, gives localhost.
                    val whipHost =
                        runCatching {
                            URI(localPublishUrl ?: "http://localhost").host
                        }.getOrNull() ?: "localhost"
                    val encodingConfig = runtimeConfig ?: room.encodingSnapshot
                    room.isVideoPublishing()
                    // Checked again after taking publishStarting, in case another thread
                    // registered a publisher after the first read.
                    if (publisher != null) {
                        return
                    }
                    // A capture slot must be held before a new publisher may be created.
                    val publisherTicket = PublisherRegistry.acquire()
                    // With no slot free, recovery is reported instead of building a client.
                    if (publisherTicket == null) {
                        onCaptureRecovery()
                        return
                    }
                    // If construction or the setup block throws, the slot is released before
                    // rethrowing, so it is not kept.
                    val newPublisher =
                        try {
                            HttpClient(
                                appContext = room.appContext,
                                scope = room.scope,
                                localRender = localRenderer,
                                sharedContext = room.eglBase?.eglBaseContext,
                                config =
                                    StreamConfig(
                                        width = encodingConfig.width,
                                        height = encodingConfig.height,
                                        fps = encodingConfig.fps,
                                        iFrameInterval = 2,
                                        videoBitrate = 2000000,
                                        audioBitrate = 128000,
                                        audioSampleRate = 44100,
                                        audioChannelCount = 2,
                                        enableAdaptiveBitrate = encodingConfig.adaptiveEnabled,
                                        maxRetryCount = 3,
                                        retryDelayMs = 3000L,
                                        orientation = Orientation.PORTRAIT,
                                        facing = if (cameraFacing == CameraHelper.Facing.FRONT) "front" else "back",
                                        host = whipHost,
                                        appName = "live",
                                        streamName = "${room.config.channelName}_${room.config.userId}",
                                        streamKey = room.config.userId,
                                        publishUrl = "",
                                        isAudioOnly = false,
                                        minVideoBitrateKbps = encodingConfig.minBitrateKbps,
                                        maxVideoBitrateKbps = encodingConfig.maxBitrateKbps,
                                        xorKeyHex = "",
                                    ),
                            ).also { client ->
                                client.sourceOwner = room.audioOwner
                                // Records missing camera permission before any capture starts.
                                client.noCameraAccess = !room.hasCameraPermission()
                                // With a screen-share host, a ProcessorConfig that binds this
                                // controller, the client, the room and the sink is installed. The
                                // checks require a fresh client: no video source, no pending
                                // start, no audio-only capture, not publishing and no host yet.
                                // Otherwise check throws IllegalStateException, which releases the
                                // slot.
                                room.screenShareHost?.let { plane ->
                                    val host =
                                        ProcessorConfig().also {
                                            it.owner = this
                                            it.client = client
                                            it.room = room
                                            it.sink = plane
                                            it.entries = IdentityHashMap()
                                        }
                                    check(client.videoSource == null && !client.startPending.get() && !client.audioOnlyCapture && !client.publishing)
                                    check(client.screenShareHost == null)
                                    client.screenShareHost = host
                                }
                            }
                        } catch (e: Throwable) {
                            publisherTicket.release()
                            throw e
                        }

                    newPublisher.orientationPolicy = SourcePolicy.PRESERVE_SOURCE

                    // A stop that raced with construction releases the slot and stops the unused
                    // client.
                    if (stopped.get()) {
                        publisherTicket.release()
                        newPublisher.stopClient(null)
                        return
                    }

                    // attach binds the client to the slot. If it is refused, the slot is released,
                    // the client stopped and recovery reported.
                    if (!publisherTicket.attach(newPublisher)) {
                        publisherTicket.release()
                        newPublisher.stopClient(null)
                        onCaptureRecovery()
                        return
                    }

                    // Everything is configured before registration, so the client is fully set up
                    // when other threads can see it as publisher.
                    runtimeConfig?.let(newPublisher::applyRuntimeConfig)
                    configurePublisher(newPublisher)
                    // The flag is written under stateLock, and applySendState then acts on it.
                    synchronized(newPublisher.stateLock) {
                        newPublisher.audioSendEnabled = audioSendEnabled
                    }
                    newPublisher.applySendState()
                    // Clears the revoked flag, then re-evaluates the gate named by that reason.
                    newPublisher.publishPermissionRevoked = false
                    newPublisher.updatePublishGate("publish_permission_revoked")
                    newPublisher.setCaptureEnabled(cameraEnabled)
                    newPublisher.setVideoSending(sendActive)
                    newPublisher.idleTimeoutMs = timeoutMs
                    // The codes here (1, 10, 5) differ from those used when an existing publisher
                    // is refreshed below (0, 9, 4).
                    newPublisher.failureCallback =
                        StateChangeListener(
                            room,
                            1,
                        )
                    newPublisher.publishRetryIntervalMs = 1000L
                    newPublisher.screenStopCallback =
                        MultiFieldRecord(
                            1,
                            this,
                            RoomPublishController::class.java,
                            "onGroupScreenCaptureStateChanged",
                            "onGroupScreenCaptureStateChanged(Z)V",
                            0,
                            10,
                        )
                    newPublisher.maxHttpRetries = 3
                    newPublisher.retryDelayMs = 1000L
                    newPublisher.stateCallback =
                        CallCallback(room, 5)
                    // When the room has a conference bitrate range, it overrides the publisher's
                    // range and is published as runtime config.
                    room.conferenceBitrate?.let {
                        newPublisher.resolutionOverride = VideoBitrateRange(it.minKbps, it.maxKbps)
                        newPublisher.publishRuntimeConfig("publish_bitrate")
                    }
                    newPublisher.stateListener =
                        CallbackAdapter(
                            newPublisher,
                            this,
                            room,
                            11,
                        )
                    // Registration fails if a stop or another publisher arrived during setup. The
                    // losing client is then cleared from the registry and stopped.
                    val registered =
                        synchronized(publisherLock) {
                            if (stopped.get() || publisher != null) {
                                false
                            } else {
                                publisher = newPublisher
                                true
                            }
                        }
                    if (!registered) {
                        PublisherRegistry.clear(newPublisher)
                        newPublisher.stopClient(null)
                        return
                    }
                    // publishUrl is read again because applyServerUpdate may have set it during
                    // setup; null here means preview only.
                    val urlSnapshot = publishUrl
                    if (urlSnapshot == null) {
                        newPublisher.startPreview()
                        return
                    }
                    val secondarySnapshot = secondaryUrl
                    newPublisher.whipHost = urlSnapshot
                    // A host header that is blank after trimming becomes null.
                    newPublisher.hostHeader = secondarySnapshot?.trim()?.ifEmpty { null }
                    // Starts with 0 as the duration argument, whereas a reroute passes the current
                    // publishDuration.
                    newPublisher.startPublish(0L)
                    return
                } finally {
                    publishStarting.set(false)
                }
            }

        // The existing publisher is refreshed in place; this path starts nothing unless the
        // preview condition below holds.
        runtimeConfig?.let(currentPublisher::applyRuntimeConfig)
        currentPublisher.publishPermissionRevoked = false
        currentPublisher.updatePublishGate("publish_permission_revoked")
        currentPublisher.setCaptureEnabled(cameraEnabled)
        currentPublisher.setVideoSending(sendActive)
        synchronized(currentPublisher.stateLock) {
            currentPublisher.audioSendEnabled = audioSendEnabled
        }
        currentPublisher.applySendState()
        currentPublisher.idleTimeoutMs = timeoutMs
        currentPublisher.failureCallback =
            StateChangeListener(
                room,
                0,
            )
        currentPublisher.publishRetryIntervalMs = 1000L
        currentPublisher.screenStopCallback =
            MultiFieldRecord(
                1,
                this,
                RoomPublishController::class.java,
                "onGroupScreenCaptureStateChanged",
                "onGroupScreenCaptureStateChanged(Z)V",
                0,
                9,
            )
        currentPublisher.stateCallback =
            CallCallback(room, 4)
        configurePublisher(currentPublisher)

        // Only a forced preview with no URL starts preview; otherwise the publisher keeps its
        // current mode.
        if (localPublishUrl == null && forcePreview) {
            currentPublisher.startPreview()
            return
        }
    }

    /**
     * Applies the mirror setting and rebuilds sinks under sinkLock. It then copies the room's
     * render observers into the client under trackLock and rebuilds again, and queues a named
     * refresh task on the capture thread after each rebuild.
     */
    fun configurePublisher(client: HttpClient) {
        applyMirrorOverride(client)
        synchronized(client.sinkLock) {
            client.rebuildSinkState()
        }
        client.runOnCaptureThread("refresh_video_processor_gl", false, task = app.rtc3.SessionTask(client, 6))
        val observers = room.renderObservers
        synchronized(client.trackLock) {
            // toList takes a copy, so later changes to the room's observers do not alter the
            // client's list.
            client.sinkList = observers.toList()
            client.rebuildSinkState()
        }
        client.runOnCaptureThread("refresh_video_observer_gl", false, task = app.rtc3.SessionTask(client, 7))
    }

    /**
     * Maps the room's mirror mode by ordinal: 1 gives true, 2 gives false and 0 gives null, while
     * any other ordinal throws TypedException. The result is applied on the GL thread.
     */
    fun applyMirrorOverride(client: HttpClient) {
        val mode = room.mirrorMode
        val mirror =
            when (mode.ordinal) {
                1 -> true
                2 -> false
                0 -> null
                else -> throw TypedException(false)
            }
        client.runOnGlThread(
            "set_preview_mirror_override",
            task = com.pedro.library.base.h_2(24, client, mirror),
        )
    }

    /**
     * Synchronized so the revision check and the write cannot interleave. A config whose revision
     * is not greater than the stored one is ignored: with stored revision 5, an incoming 4 or 5 is
     * dropped and 6 is kept and pushed to the live publisher.
     */
    @Synchronized
    fun setRuntimeConfig(runtimeConfig: InteractiveVideoRuntimeConfig) {
        val current = this.runtimeConfig
        if (current != null && runtimeConfig.revision <= current.revision) {
            return
        }
        this.runtimeConfig = runtimeConfig
        publisher?.applyRuntimeConfig(runtimeConfig)
    }

    /**
     * Blank URL and host header values count as absent. A new URL, or a changed header, reroutes a
     * live publisher, or calls startPublish when there is none. An unchanged URL and header still
     * call startPublish, and an absent URL leaves publish state alone.
     */
    fun applyServerUpdate(partcipantInfo: AuthOkPayload, mediaStateMap: Map<String, ParticipantMediaState>?) {
        val newPublishUrl = partcipantInfo.publishUrl?.takeUnless { it.isBlank() }
        val newPublishHostHeader = partcipantInfo.publishHostHeader?.takeUnless { it.isBlank() }
        if (
            newPublishUrl != null &&
            (newPublishUrl != publishUrl || newPublishHostHeader != secondaryUrl)
        ) {
            publishUrl = newPublishUrl
            secondaryUrl = newPublishHostHeader
            val currentPublisher = publisher
            if (currentPublisher != null) {
                val publishDuration = currentPublisher.publishDuration
                val newWhipHost = newPublishUrl.trim()
                require(newWhipHost.isNotEmpty()) { "WHIP publish url is blank" }
                val newHostHeader = newPublishHostHeader?.trim()?.ifEmpty { null }
                // The route is swapped and publishing is read in one streamLoopLock section, so
                // the branch below acts on the state the new route was applied to.
                val publishing =
                    synchronized(currentPublisher.streamLoopLock) {
                        currentPublisher.whipHost = newWhipHost
                        currentPublisher.hostHeader = newHostHeader
                        currentPublisher.publishTarget = HttpRoute(newWhipHost, newHostHeader)
                        currentPublisher.publishing
                    }
                // If the publisher is not publishing, it starts fresh on the new route and keeps
                // the current duration.
                if (!publishing) {
                    currentPublisher.startPublish(publishDuration)
                } else {
                    currentPublisher.cancelReconnect()
                    currentPublisher.cancelPreviewJob()
                    currentPublisher.cancelCaptureJob()
                    currentPublisher.resetSessionCounters(true)
                    currentPublisher.emitState(
                        publishDuration,
                        ConnectionState.Reconnecting,
                        "publish route changed",
                        currentPublisher.buildEventExtras(
                            currentPublisher.scheduleCount,
                            "route_changed",
                        ),
                    )
                    currentPublisher.scope.launch(
                        Dispatchers.IO,
                        block =
                            WhipRouteTask(
                                currentPublisher,
                                publishDuration,
                                null,
                            ),
                    )
                }
            } else {
                startPublish(false)
            }
        } else if (newPublishUrl != null) {
            publishUrl = newPublishUrl
            secondaryUrl = newPublishHostHeader
            startPublish(false)
        }
        // With a media-state map, peers absent from the filtered participants are removed and
        // every listed one is upserted. Bitrate updates are deferred to a single
        // updateConferenceBitrate call; without a map, only the bitrate is recomputed.
        if (mediaStateMap != null) {
            val participants =
                partcipantInfo.participants
                    .asSequence()
                    .filter { CallCallback(room, 3)(it) as Boolean }
                    .map { it as ParticipantInfo }
                    .associateBy { it.userId }
            val currentPeers =
                peers.keys
                    .toList()
                    .filter { it !in participants }
            for (uid in currentPeers) {
                removePeer(uid, updateBudget = false)
            }
            for (participant in participants.values) {
                upsertPeer(
                    participant,
                    mediaStateMap[participant.userId],
                    updateBudget = false,
                )
            }
            room.updateConferenceBitrate()
        } else {
            room.updateConferenceBitrate()
        }
        // Only positive values apply: 30 seconds becomes 30000 ms and goes to the live publisher.
        // A null, zero or negative value keeps the previous timeout.
        partcipantInfo.idleTimeoutSeconds?.let { seconds ->
            if (seconds > 0) {
                timeoutMs = TimeUnit.SECONDS.toMillis(seconds)
                publisher?.idleTimeoutMs = timeoutMs
            }
        }
    }

    /**
     * Ignores the local user. An existing player gets the new info and overrides, and a refresh is
     * posted. A new player is stored in peers before its creation task is posted to the main
     * handler. Bitrate is recomputed only when updateBudget is set.
     */
    fun upsertPeer(
        info: ParticipantInfo,
        mediaState: ParticipantMediaState?,
        updateBudget: Boolean,
    ) {
        val uid = info.userId
        val handler = room.mainHandler
        if (uid != room.config.userId) {
            val player =
                peers[uid]?.also {
                    it.config = info
                    mediaState?.let { ms -> it.updateOverrides(ms.audioEnabled, ms.videoEnabled) }
                    handler.post(ActionRunnable(it, 18))
                } ?: RemoteStreamPlayer(this, info).also {
                    peers[uid] = it
                    mediaState?.let { ms -> it.updateOverrides(ms.audioEnabled, ms.videoEnabled) }
                    handler.post(SessionTask(room, info, it, 10))
                }

            // With media state, the user's video activity and source are recorded and the signal
            // state is cached. cacheUserState's result decides whether a decoder restart is
            // forced.
            mediaState?.let {
                val videoEnabled = it.videoEnabled
                room.remoteVideoActive[uid] = videoEnabled
                room.updateRemoteSource(uid, it.videoSource, videoEnabled)

                val videoSignalState = RemoteVideoSignalState(
                    enabled = videoEnabled,
                    offReason = if (videoEnabled) VideoOffReason.USER else it.videoOffReason
                )
                val shouldForceDecoderRestart =
                    room.cacheUserState(uid, videoSignalState, false)

                // The overrides are read and then cleared, so each pair is handed to the main
                // thread only once.
                val finalAudio = player.audioOverride
                val finalVideoEnabled = player.videoOverride
                player.audioOverride = null
                player.videoOverride = null

                handler.post(
                    androidx.camera.core.m(
                        19,
                        Pair(finalAudio, finalVideoEnabled),
                        shouldForceDecoderRestart,
                        room,
                        info,
                    ),
                )
            }

            if (updateBudget) {
                room.updateConferenceBitrate()
            }
        }
    }

    /**
     * Ignores the local user. The player is removed from peers and its client stopped, then the
     * user is dropped from every room cache, with the two synchronized maps locked while they are
     * changed. A task with reason is posted to the main handler, even when there was no player for
     * that user.
     */
    fun removePeer(userId: String, reason: Int = 0, updateBudget: Boolean = true) {
        if (userId != room.config.userId) {
            val player = peers.remove(userId)
            player?.let {
                // The client reference is taken and the player's fields are cleared before stop is
                // called on the client.
                val client = it.player
                it.player = null
                it.streamKey = null
                client?.stop(true, "end play", null)
            }
            room.remoteVideoActive.remove(userId)
            val streamStates = room.remoteSourceStates
            synchronized(streamStates) {
                streamStates.remove(userId)
            }
            val trackSinks = room.remoteStreamCache
            synchronized(trackSinks) {
                trackSinks.remove(userId)
            }
            room.announcedUsers.remove(userId)
            room.requestedUsers.remove(userId)
            room.videoSizes.remove(userId)
            room.mainHandler.post(IntDispatchTask(room, userId, reason, 1))

            if (updateBudget) {
                room.updateConferenceBitrate()
            }
        }
    }
}
