package app.call.ui2

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.t0_2
import app.call.ui.CallEventAction
import app.channel2.StatsHostApi
import app.dispatch.DispatchLambda
import com.dorbevex.im.im_app.push.call.CallOfflineActionHandlerImpl
import com.example.rtc_sdk.telecom.IncomingCallActivity
import com.example.rtc_sdk.telecom.RtcConnectionService

/** 通話行程內：callId→Connection 註冊表 + 呼叫流程協調。 */
object CallManager {
    /**
     * Insertion order decides the order in which endAllCalls ends calls.
     */
    val callsById = LinkedHashMap<String, TelecomConnection>()
    /** The service's name for [callsById]. */
    val connections get() = callsById
    /** removeCall 時與 callsById 一併收回的 callId。 */
    @JvmField
    val pendingCallIds = LinkedHashSet<String>()
    var service: RtcConnectionService? = null
    var activeActivity: IncomingCallActivity? = null
    var activeCallId: String? = null
    /** Dart 在線時非 null；為 null 時接聽/掛斷改走 offlineActionHandler。 */
    var dartHost: StatsHostApi? = null
    @JvmField
    var answerCallback: DispatchLambda? = null

    /** Dart 離線時處理接聽/掛斷。 */
    var offlineActionHandler: CallOfflineActionHandlerImpl? = null
    /** App context，用於 bring-app 與路由管理。 */
    var appContext: Context? = null
    /** Whether the current Telecom call has video; the service then also claims the camera type. */
    @JvmField var ready = false
    var isReady by ::ready
    val endingCallIds = LinkedHashSet<String>()
    /** The handle of a call the user redialled from the system call log, until Dart takes it. */
    @JvmField var pendingRedialHandle: String? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * On the main thread the action runs before this returns; elsewhere it is only posted.
     */
    fun runOnMain(action: () -> Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.invoke()
        else mainHandler.post { action.invoke() }
    }

    @Synchronized fun removeCall(aCallId: String) {
        callsById.remove(aCallId)
        endingCallIds.remove(aCallId)
        pendingCallIds.remove(aCallId)
    }

    @JvmStatic
    fun findCall(aCallId: String): TelecomConnection? = callsById[aCallId]

    /** 結束 callsById 中所有通話。 */
    fun endAllCalls() {
        // Copies the entries first, since ending a call removes it from callsById.
        val entries = callsById.entries.toList()
        if (entries.isEmpty()) return
        "endAllCalls callIds=${callsById.keys}"
        for ((id, conn) in entries) {
            // 先登記為結束中，再交由主執行緒結束連線
            endingCallIds.add(id)
            runOnMain(t0_2(conn, 20))
        }
    }

    @JvmStatic
    fun bringAppToFront(aReason: String, activity: IncomingCallActivity?) {
        // Returns silently when there is no context or no launch intent.
        val context = activity ?: appContext ?: return
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        // NEW_TASK is needed because the context may be the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching {
            context.startActivity(intent)
        }
            .onSuccess { }
            .onFailure { it.toString() }
    }

    fun notifyCallEnded(aCallId: String, endedRemotely: Boolean) {
        if (dartHost != null) {
            runOnMain(CallEventAction(aCallId, 5))
            return
        }
        val isContact = runCatching {
            offlineActionHandler?.onEndedWhileDartDown(aCallId, endedRemotely)
        }.getOrDefault(false)
    }
}
