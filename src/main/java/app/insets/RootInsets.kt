package app.insets

import android.view.View
import androidx.core.view.ViewCompat

/** The insets of a view's window root, through AndroidX's ViewCompat; null while the view is not attached. */
object RootInsets {
    @JvmStatic
    fun get(view: View): WindowInsetsWrapper? = ViewCompat.getRootWindowInsets(view)?.let { WindowInsetsWrapper(it) }
}
