package app.call.webrtc

import android.view.View
import android.widget.FrameLayout
import app.ui.view.b2_2

class TopInsetListener(
    val value: Float
) : e3.k_2, i1.w_2 {

    override fun c(view: View, insets: b2_2): b2_2 {
        val top = insets.a.h(1).b
        val params = view.layoutParams as FrameLayout.LayoutParams
        // The top inset plus value*12, truncated; e.g. top 24 with value 1.5 gives 24+18=42.
        val offset = top + (value * 12.0f).toInt()
        // Layout params are reassigned only when the margin actually changes.
        if (params.topMargin != offset) {
            params.topMargin = offset
            view.layoutParams = params
        }
        return insets
    }

    override fun invoke(o: Any?) {
        (o as b3.p0_2).onVolumeChanged(value)
    }
}
