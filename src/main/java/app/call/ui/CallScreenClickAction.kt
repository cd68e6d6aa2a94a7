/*
 * Each call-screen button gets one callback, and actionId selects its branch. Each branch changes
 * state on the activity and publishes the change through SevenFieldRecord.publishPreview. It then
 * calls refreshControls so the buttons reflect the new state. The camera branch coordinates the
 * activity flag, the CameraController, the event sender and the audio route in one pass.
 */
package app.call.ui

import android.view.ViewGroup
import app.audio3.AudioRouteManager
import com.example.rtc_sdk.presentation.CallScreenActivity

/**
 * 通話畫面按鈕的點按回呼，依 [actionId] 分派：
 * - 0：麥克風切換 + 送出狀態 + 刷新
 * - 1：送出通話事件後結束畫面
 * - 2：清除 overlay 容器並移除預覽 view
 * - 3：相機開關 + 綁定 / 解除 CameraX + 必要時切到揚聲器
 * - 4：送出關閉已結束通話事件（[CallScreenActivity.sendCallAction]）
 * - 5：送出通話事件
 * - 6：[CallScreenActivity.switchCamera]
 * - 其他：揚聲器 / 聽筒切換 + 刷新
 */
class CallScreenClickAction(
    /** 所屬的通話畫面 */
    @JvmField val activity: CallScreenActivity,
    /** 要執行的動作編號 */
    @JvmField val actionId: Int,
) : () -> Unit {

    override fun invoke() {
        val activity = activity
        when (actionId) {
            // 麥克風切換
            0 -> {
                // The flag is flipped before it is read, so the published value is the new mute
                // state.
                activity.muted = !activity.muted
                val muted = activity.muted
                SevenFieldRecord.publishPreview(LongPairCRecord(1, muted))
                activity.refreshControls()
            }
            // 送出通話事件並結束畫面
            1 -> {
                val callId = activity.mCallId
                SevenFieldRecord.publishPreview(CallEventAction(callId, 0))
                activity.finish()
            }
            // 清除 overlay 容器，把預覽 view 從原本的 parent 移除
            2 -> {
                activity.overlayContainer = null
                // A previewView with no ViewGroup parent, or a null previewView, makes the removal
                // a no-op.
                val parent = activity.previewView?.parent
                (parent as? ViewGroup)?.removeView(activity.previewView)
            }
            // 相機開關
            3 -> {
                // The new state is stored on the activity first, because every later step reads
                // activity.cameraEnabled.
                val twoFlags = !activity.cameraEnabled
                activity.cameraEnabled = twoFlags
                if (twoFlags) {
                    val controller = activity.cameraController
                    if (controller != null) {
                        // Both flags are set before canBind, which also needs bindReady. If
                        // bindReady is still false, nothing is bound yet.
                        controller.previewReady = true
                        controller.enabled = true
                        if (controller.canBind()) {
                            controller.bindCamera()
                        }
                    }
                } else {
                    val cameraController = activity.cameraController
                    if (cameraController != null) {
                        cameraController.previewReady = false
                        // Turning the camera off unbinds every use case from the provider and
                        // drops the camera reference.
                        cameraController.cameraProvider?.unbindAll()
                        cameraController.camera = null
                        cameraController.analysisEnabled = false
                    }
                }
                val sender = SevenFieldRecord.callEventSender
                if (sender != null) {
                    // The sender receives the inverse of the enabled flag, so enabled true sends
                    // muted false.
                    sender.setCameraMuted(!activity.cameraEnabled)
                }
                // 開相機時，若沒有藍牙或有線耳機就切到揚聲器
                if (activity.cameraEnabled) run speakerRoute@{
                    val manager = AudioRouteManager.create(activity)
                    val outputs = manager.getAudioDevices()
                    val outputs2 = outputs
                    if (outputs2.isNotEmpty()) {
                        val devices = outputs2
                        val iterator = devices.iterator()
                        while (iterator.hasNext()) {
                            val device = iterator.next()
                            // Any output whose type is "bluetooth" or "wiredHeadset" ends the
                            // block without rerouting. An empty list, or a list such as [{type:
                            // "earpiece"}], falls through to the speaker.
                            if (!("bluetooth" == device["type"]) && !("wiredHeadset" == device["type"])) continue
                            return@speakerRoute
                        }
                    }
                    val route = AudioRouteManager.create(activity)
                    val result = route.setRoute("speaker")
                    val success = result["success"] as? Boolean ?: false
                }
                // The camera state is published as "off", so enabled true sends false.
                SevenFieldRecord.publishPreview(LongPairCRecord(0, !activity.cameraEnabled))
                activity.refreshControls()
            }
            4 -> {
                activity.sendCallAction()
            }
            // 送出通話事件
            5 -> {
                // The audio route is logged before call event 1 is published for the current
                // mCallId.
                activity.logAudioRoute()
                val callId2 = activity.mCallId
                SevenFieldRecord.publishPreview(CallEventAction(callId2, 1))
            }
            6 -> {
                activity.switchCamera()
            }
            // 揚聲器 / 聽筒切換
            else -> {
                // Only "speaker" maps to "earpiece". Any other value, such as "earpiece",
                // "bluetooth" or null, maps to "speaker".
                var route = if ("speaker" == activity.audioRoute) "earpiece" else "speaker"
                activity.logAudioRoute()
                val route2 = AudioRouteManager.create(activity).setRoute(route)
                val success2 = route2["success"] as? Boolean ?: false
                // The requested route is stored only when setRoute reports success, so the next tap
                // toggles from the active route.
                if (success2) activity.audioRoute = route
                "使用者切揚聲器 要切到=".plus(route)
                activity.refreshControls()
            }
        }
    }
}
