/*
 * Forwards touch drags to a popup menu in one of two modes fixed at construction: kind 0 for an
 * action menu item view, kind 1 for an overflow button. getPopup finds the popup through the
 * target's presenter, and onForwardingStarted reuses it to check that the item's popup appeared.
 * For the overflow button, starting forwarding opens the menu and stopping it hides the menu
 * unless an open is pending.
 */
package app.ui.layout;

import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItemView;

import app.tagged.CallErrorHandler;
import app.tagged.ForwardingListenerBase;
import app.tagged.OverflowButton;
import app.tagged.OverflowPresenter;

public final class ActionMenuItemForwardingListener extends ForwardingListenerBase {
    // 0: target is an ActionMenuItemView, 1: target is an OverflowButton
    public final int kind;
    /**
     * Cast back to ActionMenuItemView or OverflowButton according to kind, and never reassigned.
     */
    public final View target;

    public ActionMenuItemForwardingListener(ActionMenuItemView view) {
        super(view);
        kind = 0;
        target = view;
    }

    @Override
    public final ShowableListMenu getPopup() {
        switch (kind) {
            case 0:
                {
                    // A missing link, either the item's l callback or the presenter's action
                    // button popup, yields null rather than an exception.
                    PopupCallback callback = ((ActionMenuItemView) target).l;
                    if (callback != null) {
                        PopupHelper popupHelper = ((CallErrorHandler) callback).presenter.actionButtonPopup;
                        if (popupHelper != null) {
                            return popupHelper.getPopup();
                        }
                    }
                    return null;
                }
            default:
                {
                    PopupHelper popupHelper = ((OverflowButton) target).presenter.overflowPopup;
                    return popupHelper == null ? null : popupHelper.getPopup();
                }
        }
    }

    @Override
    public final boolean onForwardingStarted() {
        switch (kind) {
            case 0:
                {
                    ActionMenuItemView itemView = (ActionMenuItemView) target;
                    CounterKind invoker = itemView.j_3;
                    // True only when the invoker handles item g and a popup is then showing; a
                    // null invoker, a refused item or an unshown popup all give false.
                    if (invoker != null && invoker.invokeItem(itemView.g)) {
                        ShowableListMenu popup = getPopup();
                        if (popup != null && popup.isShowing()) {
                            return true;
                        }
                    }
                    return false;
                }
            default:
                {
                    ((OverflowButton) target).presenter.showOverflowMenu();
                    return true;
                }
        }
    }

    @Override
    public boolean onForwardingStopped() {
        switch (this.kind) {
            case 1:
                {
                    OverflowPresenter presenter = ((OverflowButton) target).presenter;
                    boolean handled;
                    // While an open is still pending, the menu is left alone and false is
                    // returned; otherwise it is hidden and true is returned.
                    if (presenter.pendingOpen != null) {
                        handled = false;
                    } else {
                        presenter.hideOverflowMenu();
                        handled = true;
                    }
                    return handled;
                }
            default:
                return super.onForwardingStopped();
        }
    }

    /**
     * The base listener is built on anchor, while every popup lookup goes through button; both
     * arguments may be the same view.
     */
    public ActionMenuItemForwardingListener(OverflowButton button, OverflowButton anchor) {
        super(anchor);
        kind = 1;
        target = button;
    }
}
