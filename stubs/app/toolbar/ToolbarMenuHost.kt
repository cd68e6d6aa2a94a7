// Stand-in for AppCompat's toolbar action bar internals (its decor toolbar, menu view, overflow
// presenter and popup, which the library keeps private or R8 renamed), under the names the
// project's merged DataHolder uses.
package app.toolbar

import android.view.Window
import android.widget.PopupWindow

/** A toolbar action bar: the window callback it reports menus to and its decor toolbar. */
class ToolbarMenuHost(val windowCallback: Window.Callback, val decorToolbar: DecorToolbar) {
    class DecorToolbar(val toolbar: Toolbar)

    class Toolbar(var menuView: MenuView?)

    /** The toolbar's menu view; [t] is its overflow presenter. */
    class MenuView(var t: Presenter?)

    class Presenter(var actionButtonPopup: Popup?) {
        var overflowShown = false

        fun hideOverflowMenu(): Boolean {
            val wasShown = overflowShown
            overflowShown = false
            return wasShown
        }
    }

    class Popup(val popup: PopupWindow) {
        fun isShowing(): Boolean = popup.isShowing
    }
}
