package app.ui.layout

import android.view.MenuItem

/** An item of a [MenuModel]. */
interface MenuEntry : MenuItem
