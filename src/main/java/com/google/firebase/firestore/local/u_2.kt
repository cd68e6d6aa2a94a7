package com.google.firebase.firestore.local

import agora.engine.LiveStreamSession
import agora.engine.RtcChannelManager
import app.channel2.LayoutMessengerHolder
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec

/**
 * Delivers one live-stream engine event to Dart on the main thread. Kind 1 sends a
 * LiveStreamOfflineEvent, kind 2 a LiveStreamFrameEvent (first remote frame). The event is dropped
 * when the session or remote uid no longer matches the manager's current session.
 */
class u_2(
    @JvmField val manager: RtcChannelManager,
    @JvmField val session: LiveStreamSession,
    @JvmField val uid: Int,
    @JvmField val event: Any,
    @JvmField val kind: Int,
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        if (!RtcChannelManager.matchesSession(manager, uid, session)) return
        val method = if (kind == 1) "onLiveStreamOffline" else "onLiveStreamFirstFrame"
        val api = manager.eventSender
        val suffix = api.channelPrefix
        val channelName = "dev.flutter.pigeon.rtc_sdk.LiveStreamFlutterApi.$method" +
            (if (suffix.length > 0) ".$suffix" else "")
        BasicMessageChannel<Any?>(
            api.messenger,
            channelName,
            LayoutMessengerHolder.codec.value as MessageCodec<Any?>,
        ).send(listOf(event))
    }
}
