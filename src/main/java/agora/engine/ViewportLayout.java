/*
 * A FrameLayout that hands its attach, detach and size-change events to optional ViewAction hooks,
 * skipping any hook that is null. The attach and size-change hooks run after the superclass
 * handler. The detach hook runs before it, while the view is still attached.
 */
package agora.engine;

import android.content.Context;
import android.widget.FrameLayout;

public final class ViewportLayout extends FrameLayout {
    public ViewAction sizeChangedAction;

    public ViewAction detachedAction;

    public ViewAction attachedAction;

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        var action = this.attachedAction;
        if (action != null) action.invoke();
    }

    @Override
    public final void onDetachedFromWindow() {
        var onDetachedFromWindow = this.detachedAction;
        if (onDetachedFromWindow != null) {
            onDetachedFromWindow.invoke();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        var onSizeChanged = this.sizeChangedAction;
        if (onSizeChanged != null) {
            onSizeChanged.invoke();
        }
    }

    public ViewportLayout(Context context) {
        super(context);
    }
}
