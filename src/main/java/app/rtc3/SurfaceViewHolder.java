/*
 * Passes a SurfaceView and the constant 7 to ViewHolderBase, keeping a typed reference to the
 * view.
 */
package app.rtc3;

import android.view.SurfaceView;
import app.model.ObservableProperty;

public final class SurfaceViewHolder extends ViewHolderBase {
    public final SurfaceView view;

    public SurfaceViewHolder(SurfaceView view) {
        super(view, 7);
        this.view = view;
    }
}
