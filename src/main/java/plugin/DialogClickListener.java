package plugin;

import android.view.View;

import com.calretro.editor.PictureEditActivity;

/**
 * Buttons of the editor's "give up editing?" dialog. Code 0 (cancel) only closes the dialog; any
 * other code (confirm) closes it and leaves the editor without a result.
 */
public final class DialogClickListener implements View.OnClickListener {

    private final PictureEditActivity activity;
    private final int code;

    public DialogClickListener(PictureEditActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        if (activity.bottomDialog != null) {
            activity.bottomDialog.dismiss();
        }
        if (code != 0) {
            activity.setResult(PictureEditActivity.DEFAULT_CODE);
            activity.finish();
        }
    }
}
