/*
 * Keeps popups and scroll views in step with layout changes through one global-layout callback
 * that chooses its behaviour from kind and casts target to the type that branch expects, so a
 * mismatched pair throws ClassCastException. Kinds 0, 1 and 3 stay registered and re-check their
 * anchor on every layout pass, re-showing the popup while the anchor is visible and dismissing it
 * otherwise. Kind 2 and the fallback branch unregister themselves, so they act only once.
 */
package app.ui.layout

import android.view.ViewTreeObserver
import com.example.camera_kit.camera.activities.CameraActivity
import app.tagged.DropDownPopup
import app.tagged.SpinnerView

class LayoutListener(
    val target: Any,
    val kind: Int
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        when (kind) {
            0 -> {
                val owner = target as MenuPopup
                val anchor = owner.mAnchorView
                var shouldUpdate = false
                if (owner.isShowing()) {
                    if (owner.showingMenus.size > 0) {
                        val helper = owner.showingMenus[0] as MenuItemPopup
                        // Only the first showing menu's window is checked; if it is modal the
                        // whole branch leaves every menu as it is.
                        if (helper.window.modal) {
                            shouldUpdate = true
                        }
                    }
                    if (owner.showingMenus.size > 0 && !shouldUpdate) {
                        // An anchor counts only if it exists and isShown, meaning it and all its
                        // ancestors are visible.
                        val validTarget = if (anchor != null && anchor.isShown) anchor else null
                        if (validTarget != null) {
                            val helpers = owner.showingMenus
                            for (i in helpers) {
                                (i as MenuItemPopup).window.show()
                            }
                        } else {
                            owner.dismiss()
                        }
                    }
                }
            }
            1 -> {
                val owner = target as AnchoredPopup
                val anchor = owner.shownAnchorView
                if (owner.isShowing() && !owner.popup.modal) {
                    if (anchor != null && anchor.isShown) {
                        owner.popup.show()
                    } else {
                        owner.dismiss()
                    }
                }
            }
            2 -> {
                val owner = target as SpinnerView
                // Shows the spinner popup only if it is not already up, then unregisters so later
                // layouts do not reopen it.
                if (!owner.internalPopup.isShowing()) {
                    owner.popup.show(owner.textDirection, owner.textAlignment)
                }
                val observer = owner.viewTreeObserver
                observer?.removeOnGlobalLayoutListener(this)
            }
            3 -> {
                val owner = target as DropDownPopup
                val anchor = owner.anchorView
                val isConnected = anchor.isAttachedToWindow
                // getGlobalVisibleRect fills owner.visibleRect and returns false when the anchor
                // is fully clipped, which dismisses the popup just as a detached anchor does.
                if (!isConnected || !anchor.getGlobalVisibleRect(owner.visibleRect)) {
                    owner.dismiss()
                } else {
                    owner.updateLayout()
                    owner.show()
                }
            }
            else -> {
                val owner = target as CameraActivity
                // Removed first so the scroll happens after only the first layout pass.
                owner.horizontalScroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val totalWidth = owner.horizontalScroll.width
                val horizontalScroll = owner.horizontalScroll
                val firstChild = horizontalScroll.getChildAt(0)
                val childWidth = firstChild.width
                // The distance that puts the content's right edge at the viewport's right edge;
                // child width 1500 and viewport 1000 give 500.
                val scrollX = childWidth - totalWidth
                owner.horizontalScroll.smoothScrollTo(scrollX, 0)
            }
        }
    }
}
