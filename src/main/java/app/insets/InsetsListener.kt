package app.insets

import android.view.View

/** Told of the window insets a view is given; answers the insets it leaves for the view. */
interface InsetsListener {
    fun onApplyWindowInsets(view: View, insets: WindowInsetsWrapper): WindowInsetsWrapper
}
