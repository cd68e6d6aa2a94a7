/*
 * Plays one remote participant's stream through a WHEP client. refreshPlayer is the single place
 * where that client is created or updated. If the play URL and host key are unchanged, it keeps
 * the running client and only re-applies the video, audio and render switches. Otherwise it stops
 * that client, builds a new one wired to the room core's audio, event and render hooks, and starts
 * playback. updateOverrides records local audio and video preferences and then always refreshes.
 * player and streamKey are written together, so the reuse check compares against the key the
 * current client was built with.
 */
package app.rtc4

import app.callbacks.TaggedDispatcher
import app.rtc3.ForwardingCallback
import app.rtc3.NetworkStateManager
import app.rtc3.VideoDecodeStrategy
import app.rtc3.WhepClient
import app.rtc3.WhepConfig
import render.RtcTarget
import render.NoOpRtcTarget

class RemoteStreamPlayer(
    val room: RoomPublishController,
    var config: ParticipantInfo,
) {
    val renderGroup = NoOpRtcTarget("group-${config.userId}")
    var renderer: RtcTarget? = null
    @Volatile var videoEnabled = true
    @Volatile var audioEnabled = true
    var audioOverride: Boolean? = null
    var videoOverride: Boolean? = null
    var player: WhepClient? = null
    var streamKey: String? = null

    /**
     * A null preference leaves that side untouched. Only a real change is recorded as an override.
     * The refresh still runs when nothing changed.
     */
    fun updateOverrides(videoPreferred: Boolean?, audioPreferred: Boolean?) {
        if (audioPreferred != null && audioEnabled != audioPreferred) {
            audioEnabled = audioPreferred
            audioOverride = audioPreferred
        }
        if (videoPreferred != null && videoEnabled != videoPreferred) {
            videoEnabled = videoPreferred
            videoOverride = videoPreferred
        }
        refreshPlayer()
    }

    fun refreshPlayer() {
        // Without a play URL nothing happens, and any existing client keeps running.
        val playbackUrl = config.playUrl ?: return
        // A blank host header counts as no key, so a blank header and a missing one compare equal
        // in the reuse check.
        val key = config.hostHeader?.takeUnless { it.isBlank() }
        // When no renderer is attached, frames go to the per-user group target.
        val currentRenderer: RtcTarget = renderer ?: renderGroup
        val shouldSubscribeVideo = room.room.shouldSubscribeVideo(config.userId)
        val currentPlayer = player
        if (currentPlayer != null) {
            // Reuse the running player when neither the URL nor the host header changed
            if (currentPlayer.playUrl == playbackUrl && streamKey == key) {
                currentPlayer.setVideoEnabled(room.room.isRemoteVideoAllowed(config.userId))
                currentPlayer.setAudioEnabled(audioEnabled)
                currentPlayer.setRenderEnabled(shouldSubscribeVideo)
                return
            }
            // The old client is stopped and cleared before a replacement is built, so it no longer
            // plays alongside the new one.
            currentPlayer.stop(true, "end play", null)
            player = null
            streamKey = null
        }
        val core = room.room
        val client = WhepClient(
            core.appContext,
            core.scope,
            currentRenderer,
            core.eglBase?.eglBaseContext,
        )
        val registry = core.audioOwner.registry.stateStore
        val userId = config.userId
        // The audio callback pair is set under the client's session state lock.
        synchronized(client.sessionStateLock) {
            client.audioCallbackPair = Pair(registry, userId)
        }
        client.watchdogHandler = core.audioOwner.usage
        client.audioFocus = core.audioOwner.tracker
        client.statsProbe = ConnectionAction(core, this, 0)
        client.requestVideoAction = ConnectionAction(core, this, 1)
        client.frameSink = ForwardingCallback(3, core, this)
        client.eventBus = TaggedDispatcher(17, core, this)
        client.videoSource = com.pedro.encoder.input.video.c_2(18, core, this)
        client.retryWindowMs = 1000L
        val autoRetry = if (minOf(5, 5) > 1) false else true
        val decodeStrategy = VideoDecodeStrategy.AUTO
        // The video, audio and render switches are applied before playback starts, so the first
        // frames already respect them.
        client.setVideoEnabled(room.room.isRemoteVideoAllowed(config.userId))
        client.setAudioEnabled(audioEnabled)
        client.setRenderEnabled(shouldSubscribeVideo)
        val strategy = WhepConfig(
            8000,
            8000,
            3,
            1000L,
            autoRetry,
            true,
            true,
            "live",
            "test110",
            null,
            true,
            "",
            key,
            decodeStrategy,
            true,
            100,
            true,
        )
        // Playback starts only when handleCredentialError returns false. The network listener is
        // added once per client, guarded by listenerRegistered.
        if (!client.handleCredentialError(strategy)) {
            if (!client.listenerRegistered) {
                NetworkStateManager.getInstance().listeners.add(client.networkListener)
                client.listenerRegistered = true
            }
            client.startPlayback(playbackUrl, strategy, false)
        }
        // These are recorded even when playback was not started. A later refresh with the same URL
        // and key therefore reuses this client instead of building a new one.
        streamKey = key
        player = client
    }
}
