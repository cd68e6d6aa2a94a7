/*
 * Popup contract used by the forwarding listener: show, dismiss, report visibility and expose the
 * list view.
 */
package app.ui.layout;

import app.tagged.CameraSink;

public interface ShowableListMenu {
    void dismiss();

    CameraSink getListView();

    boolean isShowing();

    void show();
}
