package app.menu

/** Told when a toolbar menu opens and when it is dismissed. */
interface MenuCallback {
    fun onMenuOpened(menu: MenuModel): Boolean

    fun dismissMenu(menu: MenuModel, openListNavigationMenu: Boolean)
}
