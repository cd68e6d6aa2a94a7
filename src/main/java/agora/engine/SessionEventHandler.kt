/*
 * Receives engine callbacks for one live-stream session and passes them on to the manager. Both
 * token callbacks trigger a state notification. User-joined, user-offline and first-video-frame
 * callbacks are first checked with matchesSession. Only a match is posted to the manager's main
 * handler as a task that carries the session and the uid.
 */
package agora.engine

import com.google.firebase.firestore.local.u_2
import io.agora.rtc2.IRtcEngineEventHandler
import app.channel2.LiveStreamFrameEvent
import app.channel2.LiveStreamOfflineEvent

/**
 * Engine event handler bound to one [LiveStreamSession]. User and video frame
 * callbacks that don't match the session are dropped before they are posted
 * to the main thread.
 */
class SessionEventHandler(
    @JvmField val manager: RtcChannelManager,
    @JvmField val session: LiveStreamSession,
) : IRtcEngineEventHandler() {
    override fun onRequestToken() {
        // Neither token callback reads its argument. The bound session alone tells the manager
        // which session needs attention.
        RtcChannelManager.notifyStateChanged(manager, session)
    }

    override fun onTokenPrivilegeWillExpire(token: String) {
        RtcChannelManager.notifyStateChanged(manager, session)
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        // The check runs on the engine's callback thread, so a non-matching uid never reaches the
        // main thread.
        if (!RtcChannelManager.matchesSession(manager, uid, session)) return
        manager.mainHandler.post(ChannelRetryTask(manager, session, uid))
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        if (!RtcChannelManager.matchesSession(manager, uid, session)) return
        // Masking the sign-extended Int reads the uid as unsigned 32-bit. For example, a uid of -1
        // becomes 4294967295 in the event.
        val id = uid.toLong() and 0xffff_ffffL
        manager.mainHandler.post(u_2(manager, session, uid, LiveStreamOfflineEvent(session.channelId, id, session.sessionId, reason.toLong()), 1))
    }

    override fun onFirstRemoteVideoFrame(uid: Int, width: Int, height: Int, elapsed: Int) {
        if (!RtcChannelManager.matchesSession(manager, uid, session)) return
        val id = uid.toLong() and 0xffff_ffffL
        manager.mainHandler.post(u_2(manager, session, uid, LiveStreamFrameEvent(session.channelId, id, session.sessionId, width.toLong(), height.toLong(), elapsed.toLong()), 2))
    }
}
