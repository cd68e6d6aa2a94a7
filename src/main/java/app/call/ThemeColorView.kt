/*
 * Kind 0 watches configuration changes and reads the solid color of a host group's background.
 * When that color differs from the host's stored theme color, it stores the new color and notifies
 * the host's listeners from last to first. Kind 1 paints a centered circle in the color held in
 * value. The constructor picks the kind, and the shared fields hold different types per kind, so
 * each cast in the callbacks depends on which constructor built the view.
 */
package app.call

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import com.example.rtc_sdk.presentation.CallScreenActivity

class ThemeColorView : View {
    // 0: forwards the host background color to listeners, 1: draws a filled circle.
    val kind: Int
    /**
     * Kind 0 keeps the ViewGroup whose background is read here; kind 1 keeps an Int? color, and
     * null draws no circle.
     */
    var value: Any?
    val state: Any

    constructor(host: Logger2, context: Context, group: ViewGroup) : super(context) {
        kind = 0
        state = host
        value = group
    }

    constructor(activity: CallScreenActivity) : super(activity) {
        kind = 1
        value = null
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so the circle edge is smoothed.
        state = Paint(1)
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        when (kind) {
            0 -> {
                val host = state as Logger2

                val background = (value as ViewGroup).background

                // Any background that is not a ColorDrawable, including none, counts as color 0.
                val next = (background as? ColorDrawable)?.color ?: 0

                if (host.themeColor != next) {
                    host.themeColor = next

                    var index = host.listeners.size - 1

                    while (index >= 0) {
                        val face = host.listeners[index] as CallError

                        face.onThemeColorChanged(next)

                        index -= 1
                    }
                }
            }
            else -> super.onConfigurationChanged(configuration)
        }
    }

    override fun onDraw(canvas: Canvas) {
        when (kind) {
            1 -> {
                val paint = state as Paint

                super.onDraw(canvas)

                val color = value as Int?

                if (color != null) {
                    paint.color = color

                    val minimum = minOf(width, height)

                    // The diameter is the shorter side: a 200 by 120 view gets radius 60, centered
                    // at (100, 60).
                    val radius = minimum / 2f

                    canvas.drawCircle(
                        width / 2f,
                        height / 2f,
                        radius,
                        paint
                    )
                }
            }
            else -> super.onDraw(canvas)
        }
    }
}
