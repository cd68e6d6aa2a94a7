package app.ui.layout

import android.view.MenuItem

/** Told when an item of a menu is selected and when the menu's mode changes. */
interface MenuCallback {
    fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean

    fun onMenuModeChange(menu: MenuModel)
}
