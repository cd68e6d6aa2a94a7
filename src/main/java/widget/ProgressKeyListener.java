package widget;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Swallows the back key so a progress dialog cannot be closed while work runs. */
public final class ProgressKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
