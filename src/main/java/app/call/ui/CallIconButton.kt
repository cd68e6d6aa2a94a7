/*
 * Builds a vertical call-screen button: a 52dp square frame stacks an icon over a colored circle,
 * and a single-line label sits beneath it. A touch listener records press and release times, runs
 * onTap only for releases under one second, and still passes events on to normal view handling.
 * setIcon changes the circle color, bitmap and icon size. setLabel hides the label when there is
 * no text.
 */
package app.call.ui

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.call.ThemeColorView
import com.example.rtc_sdk.presentation.CallScreenActivity

/** 圖示按鈕：上方 = ImageView 圖示（疊在 [avatarView] 圓形色底上）；下方 = 文字標籤，無文字就隱藏。 */
class CallIconButton(context: CallScreenActivity) : LinearLayout(context) {

    val iconView = ImageView(context)
    val labelView = TextView(context)
    /** 疊在圖示後方的圓形色底（顏色由 [setIcon] 的 argColor 設定） */
    val avatarView = ThemeColorView(context)

    /** 長按計時（由 touch listener 記錄） */
    var pressStart = 0L
    /**
     * releaseTime is set on every ACTION_UP and compared with pressStart to tell a tap from a long
     * press.
     */
    var releaseTime = 0L
    /** 點按的回呼 */
    var onTap: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        isClickable = true
        // dp values are multiplied by density. For example, at density 3.0 the 52dp frame becomes
        // 156 px.
        val density = resources.displayMetrics.density
        // 圖示容器：圓形色底在下、圖示疊在上，邊長 52dp
        val size = (52f * density).toInt()
        val iconWrap = FrameLayout(context)
        iconWrap.addView(avatarView, LinearLayout.LayoutParams(size, size))
        // 圖示圓心與 avatar 對齊
        iconView.scaleType = ImageView.ScaleType.FIT_CENTER
        iconWrap.addView(iconView, FrameLayout.LayoutParams(size, size).apply { gravity = Gravity.CENTER })
        addView(iconWrap, LinearLayout.LayoutParams(size, size))
        labelView.setTextColor(Color.WHITE)
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        labelView.gravity = Gravity.CENTER
        labelView.maxLines = 1
        addView(labelView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = (8f * density).toInt() })
        // touch 攔截：檢查長按 + 讓 onClick 只在真的點（ACTION_UP）觸發
        setOnTouchListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> { pressStart = System.currentTimeMillis() }
                MotionEvent.ACTION_UP -> {
                    releaseTime = System.currentTimeMillis()
                    // For example, DOWN at 5000 ms and UP at 5800 ms gives 800, which is under
                    // 1000, so onTap runs. UP at 6200 ms gives 1200, and nothing runs. Without a
                    // preceding DOWN, pressStart keeps its previous value.
                    if (releaseTime - pressStart >= 1000L) {
                        // 長按，不觸發 onClick
                    } else {
                        onTap?.invoke()
                    }
                }
                MotionEvent.ACTION_CANCEL -> { }
            }
            // Returning false lets the view's own touch handling also run, so pressed state and
            // any click listener still fire.
            false  // 讓事件往下繼續傳給其他 handler（需要時）
        }
    }

    /**
     * 設定圖示：[argColor] 為圓形色底的顏色，[argIcon] 為圖示名稱，[argSizeDp] 為圖示邊長（dp）。
     */
    fun setIcon(argColor: Int?, argIcon: String?, argSizeDp: Float) {
        // The color is compared first so that redraws happen only when it actually changes.
        if (avatarView.value != argColor) {
            avatarView.value = argColor
            avatarView.invalidate()
        }
        val bitmap = PhaseKind.loadBitmap(context, argIcon)
        iconView.setImageBitmap(bitmap)
        // For example, argSizeDp 24 at density 2.0 gives 48 px square.
        val pixels = (argSizeDp * resources.displayMetrics.density).toInt()
        // sizing 用 FrameLayout.LayoutParams（iconView 裝 size 不裝 margin）
        val fl = iconView.layoutParams as FrameLayout.LayoutParams
        if (fl.width != pixels) {
            fl.width = pixels
            fl.height = pixels
            iconView.layoutParams = fl
        }
    }

    /** 下方文字標籤；null 或空字串時隱藏。 */
    fun setLabel(text: String?) {
        labelView.text = text ?: ""
        // An empty string is also hidden, while a non-empty label makes the view visible again.
        labelView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
