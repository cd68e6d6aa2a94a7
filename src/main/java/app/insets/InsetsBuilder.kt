package app.insets

import androidx.core.view.WindowInsetsCompat
import app.graphics.EdgeInsets

/**
 * Builds a copy of [insets] with other system window insets, through AndroidX's
 * WindowInsetsCompat.Builder. The subclasses name the SDK level that their caller picked them for;
 * the AndroidX builder picks its own implementation by SDK level.
 */
open class InsetsBuilder(insets: WindowInsetsWrapper) {
    private val builder = WindowInsetsCompat.Builder(insets.insets)

    fun setSystemWindowInsets(insets: EdgeInsets) {
        builder.setSystemWindowInsets(insets.insets)
    }

    fun build(): WindowInsetsWrapper = WindowInsetsWrapper(builder.build())
}

class InsetsBuilder30(insets: WindowInsetsWrapper) : InsetsBuilder(insets)

class InsetsBuilder31(insets: WindowInsetsWrapper) : InsetsBuilder(insets)

class InsetsBuilder34(insets: WindowInsetsWrapper) : InsetsBuilder(insets)

class InsetsBuilder35(insets: WindowInsetsWrapper) : InsetsBuilder(insets)

class InsetsBuilder36(insets: WindowInsetsWrapper) : InsetsBuilder(insets)
