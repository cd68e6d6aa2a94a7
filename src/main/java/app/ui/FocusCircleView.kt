/*
 * Draws a fixed-radius stroked circle at the focus position while isVisible is true. Callers set
 * centerX, centerY and isVisible directly, and these plain fields do not invalidate the view, so
 * callers must request the redraw themselves.
 */
package app.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.example.camera_kit.camera.activities.CameraActivity
import com.umiteam.app.R

// 焦点の位置を表す円を表示するクラス
class FocusCircleView(activity: CameraActivity) : ViewGroup(activity) {
    init {
        // ViewGroup skips onDraw by default, so without this the circle would never be drawn.
        setWillNotDraw(false)
    }

    /// 円を表示するか否か
    var isVisible: Boolean = false
    /// 円の x座標
    var centerX: Float = 0.0f
    /// 円の y座標
    var centerY: Float = 0.0f
    /// 円の半径
    val radius: Float = 50.0f
    /// 待ち時間
    val delayMillis: Long = 500

    /** Runs the delayed hide of the circle (DelayedHideTask kind 10). */
    val focusHandler: Handler = Handler(Looper.getMainLooper())

    val paint = Paint().apply {
        style = Paint.Style.STROKE

        color = activity.getColor(R.color.camera_option_color)
        strokeWidth = 2.0f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (isVisible) {
            canvas.drawCircle(centerX, centerY, radius, paint)
        }
    }

    /**
     * Left empty because the view lays out no children.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

    }

    // 円の描画色変更
    fun setStrokeColor(color: Int) {
        paint.color = color
    }
}
