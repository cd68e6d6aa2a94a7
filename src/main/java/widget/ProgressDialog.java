package widget;

import android.app.Dialog;
import android.content.Context;

/** Plain dialog that shows a progress view, themed by {@code themeResId}. */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
