package app.ui.layout

/** A menu that a cascading popup shows. */
class PopupMenuInfo(@JvmField val menu: MenuModel)
