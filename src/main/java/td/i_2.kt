package td

import android.view.View
import android.widget.AutoCompleteTextView

/**
 * Dropdown end-icon delegate of a text field (ActionRunnable kind 27): h is the dropdown field,
 * s(showing) updates the icon for the popup state, and m records the state last passed to s; d is
 * the end icon view, which app.ui.view.AnimatorUpdateDispatcher kind 2 fades.
 */
abstract class i_2 {
    abstract val d: View
    abstract val h: AutoCompleteTextView
    abstract var m: Boolean

    abstract fun s(showing: Boolean)
}
