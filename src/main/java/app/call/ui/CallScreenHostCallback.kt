/*
 * Callback with one value, chosen by actionId: it attaches a received host FrameLayout as the
 * overlay container, or hands a route string to ButtonLabelsUpdater.
 */
package app.call.ui

import android.widget.FrameLayout
import com.example.rtc_sdk.presentation.CallScreenActivity

class CallScreenHostCallback(
    /** 所屬的通話畫面 */
    @JvmField val activity: CallScreenActivity,
    @JvmField val actionId: Int,
) : (Any?) -> Unit {

    /**
     * 依 [actionId] 處理：
     * - 0：收到 host 容器，設為 overlayContainer 並附加預覽
     * - 其他：收到 aRoute，在 UI thread 執行 [ButtonLabelsUpdater]
     */
    override fun invoke(value: Any?) {
        val activity = activity
        when (actionId) {
            0 -> {
                // The casts throw ClassCastException if the value has an unexpected type.
                val host = value as FrameLayout
                activity.overlayContainer = host
                activity.attachPreview()
            }
            else -> {
                val aRoute = value as String
                // runOnUiThread runs the updater immediately when already on the UI thread, and
                // posts it otherwise.
                activity.runOnUiThread(
                    ButtonLabelsUpdater(activity, aRoute),
                )
            }
        }
    }
}
