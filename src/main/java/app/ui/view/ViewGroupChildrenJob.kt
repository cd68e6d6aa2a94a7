package app.ui.view

import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants

/**
 * Lazy depth-first walk; no view is visited until the sequence is consumed.
 */
class ViewGroupChildrenJob(val view: View) {
    // Yields the view itself, then every view below it when it is a ViewGroup.
    fun views(): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) {
            yieldAll(view.descendants)
        }
    }
}
