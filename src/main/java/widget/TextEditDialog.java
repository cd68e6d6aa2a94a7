/*
 * Builds a sticker-text editor entirely in code: a row with cancel and done labels, a multi-line
 * text field, and a ColorPicker of six tinted radio buttons. onCreate builds the views once, and
 * show clears and focuses the field each time the dialog appears. Checking another colour
 * recolours the typed text through the picker's change listener, which reads the colour back from
 * the checked button's tint. Tapping done trims the text and, if any is left, passes it to the
 * listener as a StickerData with the picker's colour. Both labels then dismiss the dialog.
 */
package widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.umiteam.app.R;

import app.media.util.MediaUtils;
import model.StickerData;

/**
 * Full-width dialog where the user types the text of a sticker and picks its colour. Done hands
 * the text to the {@link TextInputListener} (nothing for blank text); either button closes it.
 */
public class TextEditDialog extends Dialog implements View.OnClickListener {

    /**
     * Called at most once per tap on done, and only for non-blank text; cancel never reaches it.
     */
    private final TextInputListener listener;

    private EditText editText;

    private ColorPicker colorPicker;

    private TextView cancelView;

    private TextView doneView;

    public TextEditDialog(Context context, TextInputListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the platform refuses window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 12 dp to pixels; at density 2.0 this gives 24 px of padding on every side.
        int gap = Math.round(12f * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xE6000000);
        root.setPadding(gap, gap, gap, gap);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        cancelView = button(context, MediaUtils.getLabelOrDash("image_cancel"), Gravity.START);
        doneView = button(context, MediaUtils.getLabelOrDash("image_done"), Gravity.END);
        // Zero width with weight 1 splits the row into two equal halves, so cancel sits at the
        // start edge and done at the end edge.
        buttons.addView(cancelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(doneView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);

        editText = new EditText(context);
        editText.setHint(MediaUtils.getLabelOrDash("add_text"));
        editText.setTextColor(Color.WHITE);
        editText.setHintTextColor(Color.GRAY);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        editText.setBackground(null);
        editText.setMinLines(3);
        editText.setGravity(Gravity.TOP | Gravity.START);
        root.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        colorPicker = new ColorPicker(context);
        colorPicker.setOrientation(LinearLayout.HORIZONTAL);
        int[] colors = {Color.WHITE, Color.BLACK, ContextCompat.getColor(context, R.color.image_color_red),
                Color.YELLOW, Color.GREEN, Color.BLUE};
        for (int color : colors) {
            RadioButton radio = new RadioButton(context);
            // RadioGroup checks and reports buttons by id, and setCheckColor calls check with this
            // id, so each button needs its own generated id.
            radio.setId(View.generateViewId());
            radio.setButtonTintList(ColorStateList.valueOf(color));
            colorPicker.addView(radio);
        }
        // Runs before the listener is attached, so the initial white check does not fire it; the
        // text is already white from above.
        colorPicker.setCheckColor(Color.WHITE);
        colorPicker.setOnCheckedChangeListener((group, checkedId) -> editText.setTextColor(colorPicker.getCheckColor()));
        root.addView(colorPicker);

        setContentView(root);
        cancelView.setOnClickListener(this);
        doneView.setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            // Applied after setContentView so the dialog spans the full screen width, with its
            // height fitted to the content at the top.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.TOP);
            // Opens the keyboard when the dialog takes focus and resizes the window so the
            // keyboard does not cover the field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private static TextView button(Context context, String label, int gravity) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        view.setGravity(gravity | Gravity.CENTER_VERTICAL);
        // Same dp conversion as in onCreate, here 8 dp on every side of the label.
        int padding = Math.round(8f * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /** Each showing starts with empty text. */
    @Override
    public void show() {
        super.show();
        // Has to come after super.show, because the first show runs onCreate, which is where
        // editText is created.
        editText.setText("");
        editText.requestFocus();
    }

    @Override
    public void onClick(View view) {
        if (view == doneView) {
            // Trimming means input made only of spaces counts as empty: it sends nothing, but the
            // dialog still closes.
            String text = editText.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                listener.onText(new StickerData(text, colorPicker.getCheckColor()));
            }
        }
        // Runs for both labels, so cancel closes the dialog without calling the listener.
        dismiss();
    }
}
