package insets;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps a view clear of the system bars by padding it. The padding given is the view's own
 * padding, to which the bottom system-bar inset is added.
 */
public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {

    public final int padding;
    public final int kind;

    public PaddingInsetsListener(int padding, int kind) {
        this.padding = padding;
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding + bars.bottom);
        return insets;
    }
}
