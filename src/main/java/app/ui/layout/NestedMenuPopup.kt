package app.ui.layout

import android.os.Handler

/**
 * The state of a cascading menu popup (AppCompat's CascadingMenuPopup): the handler its hover tasks
 * are posted on, the menus it shows, outermost first, and whether a menu closing now closes at once.
 */
class NestedMenuPopup(@JvmField val handler: Handler) {
    @JvmField
    val showingMenus = ArrayList<PopupMenuInfo>()

    @JvmField
    var shouldCloseImmediately = false
}
