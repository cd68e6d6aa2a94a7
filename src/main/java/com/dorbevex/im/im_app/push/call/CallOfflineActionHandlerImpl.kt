/*
 * Handles answer and end actions from the system call UI while Dart is not running, and acts only
 * on the single call held in CallPushStore. Each method returns whether it recorded or handled the
 * action for that call.
 */
package com.dorbevex.im.im_app.push.call

import android.content.Context
import app.call.ui2.DartCallCallback
import com.dorbevex.im.im_app.push.PushLog

/**
 * Dart 未运行时处理系统来电 UI 上的接听/拒接：
 * 接听记到 CallPushStore，等 Dart 认领时带走；拒接且暂存对得上时由原生直接发拒接信令并清掉暂存。
 */
class CallOfflineActionHandlerImpl(
    private val mAppContext: Context,
) : DartCallCallback {

    override fun onAnsweredWhileDartDown(aCallId: String): Boolean {
        val marked = CallPushStore.markAccepted(aCallId)
        if (marked) {
            PushLog.i(
                SCOPE,
                "离线接听已记下 callId=$aCallId，等 Dart 认领时带走",
            )
        } else {
            PushLog.w(
                SCOPE,
                "离线接听记不下 callId=$aCallId —— 信箱里没有这通",
            )
        }
        return marked
    }

    override fun onEndedWhileDartDown(aCallId: String, aAnswered: Boolean): Boolean {
        // Only aAnswered = true is treated as a rejection; false returns without touching the
        // store.
        if (!aAnswered) {
            PushLog.i(SCOPE, "非拒接（挂断/中止）→ 不处理 callId=$aCallId")
            return false
        }

        val pending = CallPushStore.peek()
        if (pending == null || pending.mCallId != aCallId) {
            PushLog.w(
                SCOPE,
                "拒接但暂存对不上 → 不处理 callId=$aCallId pending=${pending?.mCallId}",
            )
            return false
        }

        PushLog.i(
            SCOPE,
            "原生拒接 callId=$aCallId sessionId=${pending.mMySessionId}",
        )
        // The session id comes from the pending entry read above, and clearIfMatches checks the id
        // again, so a different call stored in the meantime is kept.
        CallSignalingNative.rejectCall(mAppContext, aCallId, pending.mMySessionId)
        CallPushStore.clearIfMatches(aCallId)
        return true
    }

    private companion object {
        const val SCOPE = "CallOfflineAction"
    }
}
