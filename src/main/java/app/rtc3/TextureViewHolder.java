/*
 * Passes a TextureView and the constant 7 to ViewHolderBase, keeping a typed reference to the
 * view.
 */
package app.rtc3;

import android.view.TextureView;
import app.model.ObservableProperty;

public final class TextureViewHolder extends ViewHolderBase {
    public final TextureView view;

    public TextureViewHolder(TextureView view) {
        super(view, 7);
        this.view = view;
    }
}
