package app.graphics

import androidx.core.graphics.Insets

/** Four edge insets, as AndroidX's Insets holds them. */
class EdgeInsets(@JvmField val insets: Insets) {
    companion object {
        @JvmStatic
        fun of(left: Int, top: Int, right: Int, bottom: Int): EdgeInsets = EdgeInsets(Insets.of(left, top, right, bottom))
    }
}
