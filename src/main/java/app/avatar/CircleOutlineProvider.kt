/*
 * Gives a view a rounded-rectangle outline over its full size with a fixed corner radius.
 */
package app.avatar

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CircleOutlineProvider(
    val radius: Float
) : ViewOutlineProvider() {

    override fun getOutline(aView: View, aOutline: Outline) {
        // The outline is a circle only when the view is square and `radius` is half its side.
        aOutline.setRoundRect(0, 0, aView.width, aView.height, radius)
    }
}
