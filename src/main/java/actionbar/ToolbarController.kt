package actionbar

import android.view.Window
import androidx.appcompat.widget.Toolbar

/** The state of an action bar on a toolbar (AppCompat's ToolbarActionBar): the window's callback and the toolbar it wraps. */
class ToolbarController(@JvmField val windowCallback: Window.Callback, @JvmField val toolbarWrapper: ToolbarWrapper) {
    /** The decor toolbar's wrapper of the toolbar. */
    class ToolbarWrapper(@JvmField val toolbar: Toolbar)
}
