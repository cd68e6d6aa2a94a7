/*
 * Runs a held-state change as a deferred action, where kind selects the effect. Kind 0 puts an
 * RtcSession on or off hold by switching audio publishing, the video business mute and remote
 * video. Kind 1 passes held straight through as the camera request. Any other kind sends the call
 * id and held flag to Flutter over a pigeon message channel.
 */
package app.rtc3

import app.call.ui2.CallManager
import app.channel2.StatsHostApi
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec

internal class HeldChangeAction(
    private val target: Any,
    private val held: Boolean,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // While held, audio publishing is off and video is business-muted. The video
            // controller is reconciled only if it isn't closed, and QoE media state is synced
            // last.
            0 -> (target as RtcSession).apply {
                ensureStarted()
                val s = engine
                s.audioPublishEnabled = !held
                val rc = s.videoSourceController
                if (!rc.closed) {
                    rc.businessMuted = held
                    rc.reconcile()
                }
                s.mediaBackend?.setRemoteVideoEnabled(!held)
                s.syncQoeMediaState()
            }
            1 -> (target as RtcSession).apply {
                ensureStarted()
                val s = engine
                s.cameraEnabled = held
                val rc = s.videoSourceController
                if (!rc.closed) {
                    val entry = rc.meta
                    rc.cameraRequested = held
                    // When there is no meta entry, the previous attempt and error are cleared
                    // before reconcile.
                    if (entry == null) {
                        rc.lastAttempt = null
                        rc.errorMessage = null
                    }
                    rc.reconcile()
                }
                s.mediaBackend?.setVideoEnabled(held)
                s.syncQoeMediaState()
            }
            else -> {
                val callId = target as String
                // Without a Dart host, nothing is sent.
                val api = CallManager.dartHost ?: return
                val channelName = "dev.flutter.pigeon.rtc_sdk.SystemCallFlutterApi.onSystemCallHeldChanged" +
                    if (api.channelNameSuffix.length > 0) ".${api.channelNameSuffix}" else ""
                @Suppress("UNCHECKED_CAST")
                val codec = StatsHostApi.codec.value as MessageCodec<Any?>
                // The message is a two-element list [callId, held], sent without a reply callback.
                BasicMessageChannel<Any?>(api.messenger, channelName, codec).send(listOf(callId, held))
            }
        }
    }
}
