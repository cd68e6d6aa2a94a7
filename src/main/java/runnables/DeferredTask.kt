package runnables

import app.bridge2.DelegatingAdapter
import app.ui.layout.MenuEntry
import app.ui.layout.MenuModel
import app.ui.layout.NestedMenuPopup
import app.ui.layout.PopupMenuInfo

/**
 * A task posted to run later. Kind 5 (a cascading popup's hovered item, [owner] adapting the
 * popup): the menu shown after the hovered one closes at once, then the item's submenu opens if the
 * item is enabled and has one.
 */
class DeferredTask(
    private val kind: Int,
    private val owner: Any?,
    private val nextInfo: PopupMenuInfo?,
    private val item: MenuEntry,
    private val menu: MenuModel,
) : Runnable {
    override fun run() {
        when (kind) {
            5 -> {
                if (nextInfo != null) {
                    val popup = (owner as DelegatingAdapter).delegate as NestedMenuPopup
                    popup.shouldCloseImmediately = true
                    nextInfo.menu.close(false)
                    popup.shouldCloseImmediately = false
                }
                if (item.isEnabled && item.hasSubMenu()) {
                    menu.performItemAction(item, 4)
                }
            }
        }
    }
}
