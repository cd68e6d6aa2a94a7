package sticker;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import model.StickerData;

/** Text sticker on the picture editor; while {@link #draggable} a finger moves it around its parent. */
public class CallError extends TextView {

    public boolean draggable;

    /** The view the sticker lies on; it keeps the sticker inside its bounds while dragged. */
    public ViewGroup parentView;

    private float lastRawX;

    private float lastRawY;

    public CallError(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        setGravity(Gravity.CENTER);
        int padding = Math.round(8f * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setShadowLayer(2f, 1f, 1f, Color.argb(128, 0, 0, 0));
    }

    /** Shows the text of {@code data} in its colour. */
    public void bind(StickerData data) {
        setText(data.text);
        setTextColor(data.color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!draggable) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = getX() + event.getRawX() - lastRawX;
                float y = getY() + event.getRawY() - lastRawY;
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                if (parentView != null) {
                    // The centre may not leave the parent's visible area.
                    float left = parentView.getScrollX() - getWidth() / 2f;
                    float top = parentView.getScrollY() - getHeight() / 2f;
                    x = Math.max(left, Math.min(left + parentView.getWidth(), x));
                    y = Math.max(top, Math.min(top + parentView.getHeight(), y));
                }
                setX(x);
                setY(y);
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return true;
        }
    }
}
