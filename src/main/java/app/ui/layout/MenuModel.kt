package app.ui.layout

import android.content.Context
import androidx.appcompat.view.menu.MenuBuilder

/** A menu that popups and action bars show (AppCompat's MenuBuilder). */
open class MenuModel(context: Context) : MenuBuilder(context)
