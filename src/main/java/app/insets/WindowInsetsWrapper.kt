package app.insets

import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowInsetsCompat

/** Window insets as AndroidX's WindowInsetsCompat gives them: the system window edges and the platform form. */
class WindowInsetsWrapper(@JvmField val insets: WindowInsetsCompat) {
    fun left(): Int = insets.systemWindowInsetLeft

    fun top(): Int = insets.systemWindowInsetTop

    fun right(): Int = insets.systemWindowInsetRight

    fun bottom(): Int = insets.systemWindowInsetBottom

    fun toWindowInsets(): WindowInsets? = insets.toWindowInsets()

    companion object {
        @JvmStatic
        fun wrap(view: View, insets: WindowInsets): WindowInsetsWrapper =
            WindowInsetsWrapper(WindowInsetsCompat.toWindowInsetsCompat(insets, view))
    }
}
