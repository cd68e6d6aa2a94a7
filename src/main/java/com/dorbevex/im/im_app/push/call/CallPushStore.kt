/*
 * Holds at most one pending incoming call for Dart: offer replaces it, consume takes and clears
 * it, and the mark and clear methods change it only when the given callId matches. When a listener
 * is set, offer also delivers the call to it on the main thread while keeping it stored, so Dart
 * may receive it both by push and through consume.
 */
package com.dorbevex.im.im_app.push.call

import android.os.Handler
import android.os.Looper
import com.dorbevex.im.im_app.push.PushLog

/**
 * 来电暂存区：暂存最近一通来电，等 Dart 认领拉取；
 * 已挂 listener 时同时在主线程直投 Dart。
 */
object CallPushStore {

    private const val SCOPE = "CallPushStore"

    @Volatile
    private var mPending : PendingCall? = null

    /** listener 不为 null → 在主线程直投 Dart（暂存照常保留） */
    @Volatile
    private var mListener: ((PendingCall) -> Unit)? = null

    fun hasListener(): Boolean = mListener != null

    fun offer(aCall: PendingCall) {
        // A newer offer overwrites any unclaimed call, including its accepted and ring-reported
        // flags.
        mPending = aCall
        val l = mListener
        PushLog.i(
            SCOPE,
            "offer callId=${aCall.mCallId} session=${aCall.mMySessionId} " +
                    "caller=${aCall.mCallerUserId}/${aCall.mCallerName} hasVideo=${aCall.mHasVideo} " +
                    "chatId=${aCall.mChatId} → 已暂存${if (l != null) " + 直投 Dart" else "（Dart 未就绪，等认领）"}",
        )
        if (l == null) return
        // The listener is read again when the posted task runs, so clearing it in between drops
        // the push; the call stays stored for consume.
        Handler(Looper.getMainLooper()).post { mListener?.invoke(aCall) }
    }

    /** 取出并清空暂存的来电 */
    @Synchronized
    fun consume(): PendingCall? {
        val call = mPending
        mPending = null
        PushLog.i(SCOPE, "consume → ${call?.mCallId ?: "null（无待认领来电）"}")
        return call
    }

    @Synchronized
    fun peek(): PendingCall? = mPending

    @Synchronized
    fun markAccepted(aCallId: String): Boolean {
        // A missing or mismatched call leaves the store unchanged and returns false, which
        // CallOfflineActionHandlerImpl passes back to its caller.
        val call = mPending
        if (call != null && call.mCallId == aCallId) {
            mPending = call.copy(mAccepted = true)
            PushLog.i(SCOPE, "markAccepted callId=$aCallId → 已标记，等 Dart 认领时带走")
            return true
        }
        PushLog.w(
            SCOPE,
            "markAccepted 失败：信箱里没有这通 callId=$aCallId pending=${call?.mCallId}",
        )
        return false
    }

    /**
     * 标记暂存来电的响铃事件已上报，Dart 认领时不再重发。
     */
    @Synchronized
    fun markRingReported(aCallId: String): Boolean {
        val call = mPending
        if (call != null && call.mCallId == aCallId) {
            mPending = call.copy(mRingReported = true)
            PushLog.i(SCOPE, "markRingReported callId=$aCallId → 已标记，Dart 认领时不再重发")
            return true
        }
        return false
    }

    /**
     * 暂存来电的 callId 与 aCallId 相同时清掉暂存。
     */
    @Synchronized
    fun clearIfMatches(aCallId: String){
        // An empty id never matches, so callers that pass an orEmpty() result clear nothing.
        if(aCallId.isEmpty()) return
        val call = mPending ?: return
        if (call.mCallId != aCallId) return
        mPending = null
        PushLog.i(SCOPE, "clearIfMatches callId=$aCallId → 已清掉暂存（来电已撤销/已停）")
    }

    fun setListener(aListener: ((PendingCall) -> Unit)?) {
        mListener = aListener
        PushLog.i(SCOPE, "setListener attached=${aListener != null}")
    }
}
