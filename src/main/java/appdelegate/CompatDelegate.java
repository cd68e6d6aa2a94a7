package appdelegate;

import actionmode.ModeHandle;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;
import insets.ViewAnimator;

/**
 * The action-mode state that AppCompat's delegate keeps: the mode's popup and the task that shows
 * it, the window, the mode view and its fade, the activity callback, the running mode and the
 * sub-decor. refreshDecor brings the delegate up to date once the mode has ended.
 */
public abstract class CompatDelegate {
    public PopupWindow modePopup;
    public Window window;
    public Runnable showModePopup;
    public View modeView;
    public ViewAnimator fadeAnimator;
    public Object appCallback;
    public ModeHandle mode;
    public View subDecor;

    public abstract void refreshDecor();
}
