package com.pedro.library.base

import agora.engine.AgoraController
import android.content.Context
import app.channel2.MessengerCodecHolder
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec
import android.os.Build
import app.rtc3.ConfigClient
import app.rtc3.SdkRequestIdentity
import app.rtc3.VideoSourceController
import app.rtc3.PeerConnectionHolder
import app.rtc3.WhepClient
import app.rtc3.WhipClient
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import app.rtc3.WebrtcSdk
import qoe.InstallIdProvider
import java.util.UUID

/**
 * A no-argument action whose body is picked by kind; first and second are the values it captured,
 * and each kind casts them to the types it expects, so a mismatched kind fails with
 * ClassCastException.
 */
class h_2(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : () -> Any?, Runnable {

    override fun run() {
        invoke()
    }

    override fun invoke(): Any? {
        when (kind) {
            // The identity headers of one SDK config request, with a fresh request id each call:
            // a Pair of the request id and the header map.
            19 -> {
                val context = first as Context
                val ids = second as InstallIdProvider
                val requestId = UUID.randomUUID().toString()
                val identity = SdkRequestIdentity(
                    requestId = requestId,
                    installId = ids.getOrCreate(),
                    appPackage = context.packageName,
                    deviceModel = WebrtcSdk.sanitizeDeviceValue(Build.MODEL),
                    osVersion = WebrtcSdk.sanitizeDeviceValue(Build.VERSION.RELEASE),
                )
                return Pair(requestId, identity.toFields())
            }
            // Points the SDK config client at a new proxy address; runs on its scheduler.
            20 -> {
                (first as ConfigClient).updateEndpoint(second as String)
                return Unit
            }
            // Agora engine events for Dart's RtcFlutterApi, posted on the main thread by
            // RtcEventHandler and EngineTask: first is the AgoraController, second the event.
            5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 -> {
                val method = when (kind) {
                    5 -> "onJoinChannelRejected"
                    6 -> "onRemoteVideoStateChanged"
                    7 -> "onError"
                    8 -> "onRemoteVideoStats"
                    9 -> "onUserJoined"
                    10 -> "onNetworkQuality"
                    11 -> "onTokenPrivilegeWillExpire"
                    12 -> "onRemoteAudioStateChanged"
                    13 -> "onConnectionStateChanged"
                    14 -> "onFirstRemoteAudioFrame"
                    15 -> "onJoinChannelSuccess"
                    16 -> "onUserOffline"
                    else -> "onAudioVolumeIndication"
                }
                val api = (first as AgoraController).messenger
                val suffix = api.channelPrefix
                val channelName = "dev.flutter.pigeon.rtc_sdk.RtcFlutterApi.$method" +
                    (if (suffix.length > 0) ".$suffix" else "")
                @Suppress("UNCHECKED_CAST")
                val codec = MessengerCodecHolder.codec.value as MessageCodec<Any?>
                BasicMessageChannel<Any?>(api.messenger, channelName, codec).send(listOf(second))
                return Unit
            }
            // Queued stop of a WhipClient's external video session (first: the
            // VideoSourceController, second: the WhipClient). True when the session's capturer is
            // stopped and disposed, or was no longer the client's capturer.
            28 -> {
                val controller = first as VideoSourceController
                val client = second as WhipClient
                val capturer = controller.session
                if (capturer == null || client.videoCapturer !== capturer) return true
                if (!client.stopCapturer(capturer, "rtc_external_video_stop")) return false
                try {
                    capturer.dispose()
                } catch (error: Exception) {
                    return false
                }
                client.videoCapturer = null
                client.captureActive = false
                client.videoTrack?.setEnabled(false)
                return true
            }
            // The provider a WHEP player hands to its user's audio session: the remote audio track,
            // or null once the peer connection holder (first) is disposed.
            21 -> {
                val holder = first as PeerConnectionHolder
                return if (holder.disposed) null else second as AudioTrack
            }
            // Runs after a WHEP player's peer connection is disposed: the player's release task
            // (second) runs on its IO scope.
            22 -> {
                val client = first as WhepClient
                @Suppress("UNCHECKED_CAST")
                val releaseTask = second as suspend () -> Unit
                client.ioScope.launch { releaseTask() }
                return Unit
            }
            // A WHEP player's holder finished disposing: one fewer pending holder, then the
            // optional follow-up (second).
            23 -> {
                val client = first as WhepClient
                client.activeHolders.decrementAndGet()
                (second as h_2?)?.invoke()
                return Unit
            }
            else -> throw IllegalStateException("h_2: unknown kind $kind")
        }
    }
}
