/*
 * Represents one self-managed Telecom call and links its system callbacks to CallManager. Answer,
 * reject, abort and disconnect are reported to Dart through CallManager.runOnMain when dartHost is
 * set; otherwise they go to the offline handler. Answering swaps the incoming notification for an
 * ongoing one and silences ringing. Every end path runs through endCall, which finishes with
 * destroy and CallManager.removeCall, so the object is dead afterwards. Audio route reports update
 * routeName, feed AudioRouteManager, and retry preferredRoute for a short time after
 * creationTimeMillis.
 */
package app.call.ui2

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.VideoProfile
import androidx.lifecycle.t0_2
import app.audio3.AudioRouteManager
import app.call.ui.CallEventAction
import app.rtc3.HeldChangeAction

class TelecomConnection(val callId: String, val isVideoCall: Boolean) : Connection() {
    var preferredRoute: String? = null  // 期望的路由
    /**
     * Left at 0, the window check at the route callback is always out of window, so no retry
     * happens and the first mismatch overwrites preferredRoute.
     */
    var creationTimeMillis: Long = 0  // 搬遷期起算時間
    var routeRetries: Int = 0  // 搬遷期內重試次數（最多 2 次）
    /** The audio route manager's names for the three fields above. */
    var requestedRoute by this::preferredRoute
    var requestedAt by this::creationTimeMillis
    var retryCount by this::routeRetries
    companion object {
        /**
         * Inverse of the mapping in onCallAudioStateChanged; an unrecognised name gives null, and
         * then no setAudioRoute is issued.
         */
        fun toAudioRoute(s: String): Int? = when (s) {
            "earpiece" -> CallAudioState.ROUTE_EARPIECE
            "speaker" -> CallAudioState.ROUTE_SPEAKER
            "bluetooth" -> CallAudioState.ROUTE_BLUETOOTH
            "wiredHeadset" -> CallAudioState.ROUTE_WIRED_HEADSET
            else -> null
        }
    }

    var routeName: String = "earpiece"

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities =
            CAPABILITY_MUTE or CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD
        setAudioModeIsVoip(true)
        videoState =
            if (isVideoCall) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
    }

    override fun onAbort() {
        endCall(DisconnectCause.UNKNOWN)
    }

    override fun onReject() {
        endCall(DisconnectCause.REJECTED)
    }

    override fun onDisconnect() {
        endCall(DisconnectCause.LOCAL)
    }

    override fun onAnswer() {
        onAnswer(VideoProfile.STATE_AUDIO_ONLY)
    }

    /**
     * Order is callback, then the Dart event or the offline handler plus bringing the app forward,
     * then setActive, then the pending audio route once the call is active.
     */
    override fun onAnswer(videoState: Int) {
        CallManager.answerCallback?.invoke(callId)
        if (CallManager.dartHost != null) {
            CallManager.runOnMain(CallEventAction(callId, 6))
        } else {
            val isContact = runCatching {
                CallManager.offlineActionHandler?.onAnsweredWhileDartDown(callId)
            }.getOrDefault(false)
            CallManager.bringAppToFront("接聽 callId=$callId", null)
        }
        setActive()
        CallManager.appContext?.let { ctx ->
            AudioRouteManager.create(ctx).applyPendingRoute(this)
        }

        // 換成通話中的前景通知
        CallManager.service?.let { svc ->
            val callerName = CallManager.findCall(callId)?.callerDisplayName
            svc.startForegroundNotification(
                4102,
                CallNotifier.buildOngoingCallNotification(svc, callId, isVideoCall, callerName),
            )

            val nm = svc.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(4101)

            // 停止震動與鈴聲
            CallNotifier.vibrator?.also {
                // The shared field is cleared before cancelling so endCall, which also checks it,
                // does not act on the same vibrator again.
                CallNotifier.vibrator = null
                try {
                    it.cancel()
                } catch (e: Exception) {
                    e.toString()
                }
            }
            CallNotifier.ringtonePlayer?.also {
                CallNotifier.ringtonePlayer = null
                try {
                    // stop is wrapped on its own so release still runs when stop throws.
                    runCatching { it.stop() }
                    it.release()
                } catch (e: Exception) {
                    e.toString()
                }
            }
        }
    }

    /**
     * Dart hears the hold change first, and only then is Telecom told the state.
     */
    override fun onHold() {
        CallManager.runOnMain(HeldChangeAction(callId, true, 2))
        setOnHold()
    }

    override fun onUnhold() {
        CallManager.runOnMain(HeldChangeAction(callId, false, 2))
        setActive()
    }

    /** 路由變更 → 更新 routeName + 同步路由管理器 + 若有 preferredRoute 則 setAudioRoute 強制搬遷。 */
    override fun onCallAudioStateChanged(state: CallAudioState) {
        routeName = when (state.route) {
            CallAudioState.ROUTE_EARPIECE -> "earpiece"
            CallAudioState.ROUTE_SPEAKER -> "speaker"
            CallAudioState.ROUTE_BLUETOOTH -> "bluetooth"
            CallAudioState.ROUTE_WIRED_HEADSET -> "wiredHeadset"
            else -> "unknown"
        }
        "onCallAudioStateChanged 進入 呼叫=${state.route} 支援=${state.supportedRouteMask} 靜音=${state.isMuted}"
        // 路由已生效 → 同步給路由管理器；1 秒內的待套用覆寫優先，否則視為外部來源
        CallManager.appContext?.let { ctx ->
            val router = AudioRouteManager.create(ctx)
            "onExternalRouteChanged 進入 宿主回報=$routeName"
            router.recordEventTime("onExternalRouteChanged route=$routeName")
            // The override reason is consumed here, so it applies to one route report only. It is
            // used only if the last request was at most 1000 ms ago: a request at t and a report
            // at t+1500 emit externalSource.
            val pendingOverride = router.routeReason
            router.routeReason = null
            router.emit(
                "routeOverride",
                if (pendingOverride == null || System.currentTimeMillis() - router.lastRouteRequestTime > 1000L) "externalSource" else pendingOverride,
            )
        }

        MainThreadRunner.dispatch(CallEventAction(callId, "Telecom 回報路由 $routeName"))

        // 強制路由搬遷：有 preferredRoute 且路由未符意 + 還在搬遷期內 → 重試
        val pref = preferredRoute
        // Example: created at 10000 ms, a report at 12500 is in the window (2500 ≤ 3000), one at
        // 13500 is not.
        val isInMigrationWindow = (System.currentTimeMillis() - creationTimeMillis) <= 3000
        // Trace: preferred speaker, reported earpiece: retries go 0→1, then 1→2, each with
        // setAudioRoute(speaker). A third mismatch inside the window does nothing. Once the window
        // is over, preferredRoute takes the reported route.
        if (pref != null && pref != routeName && (routeRetries < 2) && isInMigrationWindow) {
            routeRetries++
            toAudioRoute(pref)?.let { setAudioRoute(it) }
        } else if (pref != null && pref != routeName && !isInMigrationWindow) {
            // 搬遷期已過，尊重實際路由為準
            preferredRoute = routeName
        }
    }

    /**
     * Every Telecom end callback lands here. Calls that endAllCalls already marked as ending are
     * not reported again. Only REJECTED counts as ended remotely.
     */
    fun endCall(disconnectCause: Int) {
        // 已登記為結束中的通話不再重複通知
        if (callId !in CallManager.endingCallIds) {
            CallManager.notifyCallEnded(callId, disconnectCause == DisconnectCause.REJECTED)
        }
        setDisconnected(DisconnectCause(disconnectCause))
        CallManager.appContext?.let { ctx ->
            AudioRouteManager.create(ctx).externalRouter = null
        }
        // 停止來電震動/鈴聲 + 前景 Service
        CallManager.service?.let { svc ->
            CallNotifier.vibrator?.also {
                CallNotifier.vibrator = null
                try {
                    it.cancel()
                } catch (e: Exception) {
                    e.toString()
                }
            }
            CallNotifier.ringtonePlayer?.also {
                CallNotifier.ringtonePlayer = null
                try {
                    runCatching { it.stop() }
                    it.release()
                } catch (e: Exception) {
                    e.toString()
                }
            }
            svc.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
        // 來電畫面屬於此通話時交由主執行緒處理
        val c = CallManager
        val cd = callId
        val act = CallManager.activeActivity
        val aid = CallManager.activeCallId
        // The incoming-call screen is closed only when it belongs to this call.
        if (act != null && aid == cd) {
            CallManager.runOnMain(t0_2(act, 21))
        }
        destroy()
        // Removal comes last and clears the id from callsById, endingCallIds and pendingCallIds.
        c.removeCall(callId)
    }
}
