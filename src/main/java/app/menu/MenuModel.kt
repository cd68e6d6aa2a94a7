package app.menu

import androidx.appcompat.view.menu.MenuBuilder

/** The menu a toolbar's presenter opens and closes. */
typealias MenuModel = MenuBuilder
