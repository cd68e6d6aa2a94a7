package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Row of colour radio buttons. Each button's colour is its button tint; the checked button gives
 * the current colour.
 */
public class ColorPicker extends RadioGroup {

    private int checkColor;

    public ColorPicker(Context context) {
        super(context);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Colour of the checked button, or the last colour set when none is checked. */
    public int getCheckColor() {
        View checked = findViewById(getCheckedRadioButtonId());
        if (checked instanceof RadioButton) {
            ColorStateList tint = ((RadioButton) checked).getButtonTintList();
            if (tint != null) {
                return tint.getDefaultColor();
            }
        }
        return checkColor;
    }

    /** Checks the first button tinted {@code color}; the colour is kept even if none matches. */
    public void setCheckColor(int color) {
        checkColor = color;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                ColorStateList tint = ((RadioButton) child).getButtonTintList();
                if (tint != null && tint.getDefaultColor() == color) {
                    check(child.getId());
                    return;
                }
            }
        }
    }
}
