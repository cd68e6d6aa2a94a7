package app.widget

import android.graphics.Rect
import android.view.View
import androidx.appcompat.widget.ViewUtils

/** Fits a view to the system window insets in a rect, through AppCompat's ViewUtils. */
object ViewInsetUtils {
    @JvmStatic
    fun fit(view: View, inRect: Rect, outRect: Rect) {
        ViewUtils.computeFitSystemWindows(view, inRect, outRect)
    }
}
