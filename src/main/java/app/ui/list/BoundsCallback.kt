package app.ui.list

import android.view.View

/**
 * Child and parent edges of a list layout, as a bounds check reads them: getItemCount is the
 * parent's start edge and getRemainingSpace its end edge; getLeftMarginOffset and getViewEnd give
 * a child's start and end including its margins.
 */
interface BoundsCallback {
    fun getChildAt(i: Int): View
    fun getItemCount(): Int
    fun getRemainingSpace(): Int
    fun getLeftMarginOffset(view: View): Int
    fun getViewEnd(view: View): Int
}
