package widgets

import android.view.MenuItem
import app.ui.layout.MenuEntry
import app.ui.layout.MenuModel

/** Told when the pointer enters or leaves an item of a menu. */
interface MenuHoverListener {
    fun onItemHoverEnter(menu: MenuModel, item: MenuEntry)

    fun onItemHoverExit(menu: MenuModel, item: MenuItem)
}
