package com.calretro.editor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.umiteam.app.R;

import app.media5.EditMode;
import core.EditorCallback;
import core.EditorRenderer;

/**
 * Canvas of the picture editor. It draws the {@link EditorRenderer} under its text stickers (its
 * children) and turns one-finger touches into doodle or mosaic strokes or clip window drags, as the
 * mode says.
 */
public class PictureEditView extends FrameLayout {

    public final EditorRenderer renderer = new EditorRenderer();

    /** Path the edited picture is written to. */
    public String tmpPath;

    /** Mode the view returns to when clipping ends. */
    public EditMode defaultMode = EditMode.NONE;

    private EditorCallback pathListener;

    private int penColor;

    private final float density;

    public PictureEditView(Context context) {
        this(context, null);
    }

    public PictureEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        penColor = ContextCompat.getColor(context, R.color.image_color_red);
        renderer.clipHelper.touchSlop = 24f * density;
        renderer.clipHelper.minSize = 48f * density;
    }

    public void setOnPathListener(EditorCallback listener) {
        this.pathListener = listener;
    }

    public void setPenColor(int color) {
        this.penColor = color;
    }

    public EditMode getMode() {
        return renderer.mode;
    }

    /** Switches the mode; entering CLIP remembers the turn and opens the clip window over the image. */
    public void setMode(EditMode mode) {
        EditorRenderer r = renderer;
        if (mode == r.mode) {
            return;
        }
        r.endStroke();
        if (mode == EditMode.CLIP) {
            r.originRotation = r.rotation;
            r.targetRotation = r.rotation;
            r.imageFrame.set(r.drawRect);
            r.clipHelper.reset(r.imageFrame, r.clipFrame);
        }
        r.mode = mode;
        invalidate();
    }

    /** True while an earlier turn is still waiting to be shown; the activity turns only when none is. */
    public boolean isRotating() {
        return renderer.rotationDirty || renderer.rotation != renderer.targetRotation;
    }

    /** Shows the renderer's target turn now and redraws. */
    public void commitState() {
        renderer.applyRotation();
        invalidate();
    }

    /** The edited picture with strokes, stickers and turn; a new bitmap the caller owns, or null. */
    public Bitmap getBitmap() {
        return renderer.render();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderer.frame.offsetTo(getScrollX(), getScrollY());
        renderer.resize(w, h);
        if (renderer.mode == EditMode.CLIP) {
            renderer.clipHelper.reset(renderer.imageFrame, renderer.clipFrame);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderer.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        EditorRenderer r = renderer;
        if (r.bitmap == null) {
            return false;
        }
        float x = event.getX() + getScrollX();
        float y = event.getY() + getScrollY();
        int action = event.getActionMasked();
        switch (r.mode) {
            case CLIP: {
                float[] point = {x, y};
                r.toUnturned(point);
                if (action == MotionEvent.ACTION_DOWN) {
                    return r.clipHelper.start(point[0], point[1]);
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    r.clipHelper.drag(point[0], point[1]);
                    invalidate();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    r.clipHelper.end();
                }
                return true;
            }
            case DOODLE:
            case MOSAIC:
            case OUTSIDE_MOSAIC: {
                boolean mosaic = r.mode != EditMode.DOODLE;
                if (action == MotionEvent.ACTION_DOWN) {
                    float width = (mosaic ? 24f : 4f) * density;
                    r.startStroke(x, y, penColor, width, mosaic);
                } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                    r.moveStroke(x, y);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_POINTER_DOWN) {
                    r.endStroke();
                }
                invalidate();
                return true;
            }
            default:
                return false;
        }
    }
}
