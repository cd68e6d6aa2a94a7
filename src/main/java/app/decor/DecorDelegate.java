package app.decor;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * The decor state that AppCompat's delegate keeps for its window-insets listener: the view whose
 * margins follow the insets, the rects the insets are fitted in, the decor group and its status
 * guard view, and whether the action bar overlays the content.
 */
public class DecorDelegate {
    public Context context;
    public View insetView;
    public Rect insetRect;
    public Rect insetOutRect;
    public ViewGroup decorGroup;
    public View statusGuard;
    public boolean overlayMode;
}
