package core;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

import app.media5.EditMode;
import sticker.CallError;

/**
 * Model and drawing of the picture editor: the image, its doodle and mosaic strokes (kept in image
 * pixels), the text stickers, the clip window and the quarter turns.
 *
 * <p>Spaces: {@link #matrix} maps image pixels to the unturned view space, where the image rests
 * at {@link #fitScale()} in {@link #cropRect}; {@link FrameRotator#matrix} then turns that space
 * by {@link #rotation} and fits it into {@link #frame}, the visible area of the view.
 */
public class EditorRenderer {

    /** One stroke of a finger, in image pixels. A mosaic stroke shows the pixelated image. */
    public static final class Stroke {
        public final Path path = new Path();
        public final int color;
        public final float width;
        public final boolean mosaic;

        public Stroke(int color, float width, boolean mosaic) {
            this.color = color;
            this.width = width;
            this.mosaic = mosaic;
        }
    }

    /** The image being edited; a finished clip replaces it with the clipped part. */
    public Bitmap bitmap;

    /** Pixelated copy of {@link #bitmap} for mosaic strokes, made when first needed. */
    public Bitmap secondaryBitmap;

    /** Bounds of {@link #bitmap}. */
    public final RectF originRect = new RectF();

    /** Visible area of the view, in view content coordinates. */
    public final RectF frame = new RectF();

    /** Where the image rests at the fit scale, centred in {@link #frame}. */
    public final RectF cropRect = new RectF();

    /** Where the image is drawn, in the unturned view space. */
    public final RectF drawRect = new RectF();

    /** Limits of the clip window while clipping. */
    public final RectF imageFrame = new RectF();

    /** The clip window the user drags. */
    public final RectF clipFrame = new RectF();

    /** Image pixels to the unturned view space. */
    public final Matrix matrix = new Matrix();

    public final FrameRotator rotator = new FrameRotator(frame);

    public final ClipHelper clipHelper = new ClipHelper();

    /** Turn shown now, in degrees clockwise. */
    public float rotation;

    /** Turn to show; applied by {@link #applyRotation()}. */
    public float targetRotation;

    /** Turn when clipping started, restored when the clip is cancelled. */
    public float originRotation;

    /** Set when {@link #targetRotation} must be applied at the next draw. */
    public boolean rotationDirty;

    /** False until the image has been fitted into the frame. */
    public boolean initialized;

    public EditMode mode = EditMode.NONE;

    public final List<Stroke> strokes = new ArrayList<>();

    public final List<CallError> stickers = new ArrayList<>();

    private Stroke currentStroke;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint shadePaint = new Paint();

    private final Paint clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Matrix inverse = new Matrix();

    public EditorRenderer() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        shadePaint.setColor(0x99000000);
        clipPaint.setStyle(Paint.Style.STROKE);
        clipPaint.setColor(Color.WHITE);
    }

    public void addSticker(CallError sticker) {
        stickers.add(sticker);
    }

    /** Scale at which the whole image fits the frame; 1 before there is an image or a frame. */
    public float fitScale() {
        if (originRect.isEmpty() || frame.isEmpty()) {
            return 1f;
        }
        return Math.min(frame.width() / originRect.width(), frame.height() / originRect.height());
    }

    /** Takes the size of a new {@link #bitmap}. */
    public void onImageChanged() {
        if (bitmap == null) {
            originRect.setEmpty();
            return;
        }
        originRect.set(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Gives the frame a new size, keeping its top-left. The image is fitted again unless it already
     * was ({@link #initialized}); the clip limits follow the image.
     */
    public void resize(float width, float height) {
        frame.set(frame.left, frame.top, frame.left + width, frame.top + height);
        if (bitmap == null || frame.isEmpty()) {
            return;
        }
        if (!initialized) {
            float scale = fitScale();
            float w = originRect.width() * scale;
            float h = originRect.height() * scale;
            cropRect.set(frame.centerX() - w / 2f, frame.centerY() - h / 2f, frame.centerX() + w / 2f, frame.centerY() + h / 2f);
            matrix.setScale(scale, scale);
            matrix.postTranslate(cropRect.left, cropRect.top);
            matrix.mapRect(drawRect, originRect);
            initialized = true;
        }
        rotator.rotate(drawRect, rotation);
        imageFrame.set(drawRect);
    }

    /** Shows {@link #targetRotation} if it is not shown yet or a reset asked for it. */
    public void applyRotation() {
        if (rotationDirty || rotation != targetRotation) {
            rotation = targetRotation;
            rotator.rotate(drawRect, rotation);
            rotationDirty = false;
        }
    }

    /** Image pixels to view content coordinates, as drawn now. */
    public Matrix displayMatrix() {
        Matrix display = new Matrix(matrix);
        display.postConcat(rotator.matrix);
        return display;
    }

    /** Maps view content points into the unturned view space, in place. */
    public void toUnturned(float[] points) {
        if (rotator.matrix.invert(inverse)) {
            inverse.mapPoints(points);
        }
    }

    /** Starts a stroke at the view point (x, y); {@code width} is in view pixels. */
    public void startStroke(float x, float y, int color, float width, boolean mosaic) {
        if (bitmap == null || !displayMatrix().invert(inverse)) {
            currentStroke = null;
            return;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        Stroke stroke = new Stroke(color, inverse.mapRadius(width), mosaic);
        stroke.path.moveTo(point[0], point[1]);
        // A tap leaves a dot, so the path gets a point even when the finger does not move.
        stroke.path.lineTo(point[0], point[1]);
        strokes.add(stroke);
        currentStroke = stroke;
    }

    /** Carries the current stroke on to the view point (x, y). */
    public void moveStroke(float x, float y) {
        if (currentStroke == null) {
            return;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        currentStroke.path.lineTo(point[0], point[1]);
    }

    public void endStroke() {
        currentStroke = null;
    }

    /**
     * Keeps the part of the image under the clip window: the image is replaced by that part,
     * strokes and stickers stay where they were on it, and the result is fitted into the frame,
     * moved to the scroll position (x, y).
     */
    public void finishClip(int x, int y) {
        if (bitmap == null || !matrix.invert(inverse)) {
            return;
        }
        RectF clip = new RectF();
        inverse.mapRect(clip, clipFrame);
        Rect pixels = new Rect();
        clip.round(pixels);
        if (!pixels.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || pixels.isEmpty()) {
            return;
        }
        // Sticker centres are carried through image pixels so they keep their place on the image.
        Matrix oldInverse = new Matrix();
        displayMatrix().invert(oldInverse);
        float[] centres = new float[stickers.size() * 2];
        for (int i = 0; i < stickers.size(); i++) {
            CallError sticker = stickers.get(i);
            centres[2 * i] = sticker.getX() + sticker.getWidth() / 2f;
            centres[2 * i + 1] = sticker.getY() + sticker.getHeight() / 2f;
        }
        oldInverse.mapPoints(centres);

        if (pixels.width() != bitmap.getWidth() || pixels.height() != bitmap.getHeight()) {
            Bitmap clipped = Bitmap.createBitmap(bitmap, pixels.left, pixels.top, pixels.width(), pixels.height());
            if (clipped != bitmap) {
                bitmap.recycle();
            }
            bitmap = clipped;
            if (secondaryBitmap != null) {
                secondaryBitmap.recycle();
                secondaryBitmap = null;
            }
            for (Stroke stroke : strokes) {
                stroke.path.offset(-pixels.left, -pixels.top);
            }
            onImageChanged();
        }
        frame.offsetTo(x, y);
        initialized = false;
        resize(frame.width(), frame.height());
        clipHelper.reset(imageFrame, clipFrame);

        Matrix display = displayMatrix();
        for (int i = 0; i < stickers.size(); i++) {
            centres[2 * i] -= pixels.left;
            centres[2 * i + 1] -= pixels.top;
        }
        display.mapPoints(centres);
        for (int i = 0; i < stickers.size(); i++) {
            CallError sticker = stickers.get(i);
            sticker.setX(centres[2 * i] - sticker.getWidth() / 2f);
            sticker.setY(centres[2 * i + 1] - sticker.getHeight() / 2f);
        }
    }

    /** Draws the image, its strokes and, while clipping, the clip window, in view content coordinates. */
    public void draw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        applyRotation();
        canvas.save();
        canvas.concat(rotator.matrix);
        canvas.save();
        canvas.clipRect(drawRect);
        canvas.concat(matrix);
        drawImage(canvas);
        canvas.restore();
        if (mode == EditMode.CLIP) {
            drawClipWindow(canvas);
        }
        canvas.restore();
    }

    /** Draws the image and its strokes in image pixels. */
    public void drawImage(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
        for (Stroke stroke : strokes) {
            strokePaint.setStrokeWidth(stroke.width);
            if (stroke.mosaic) {
                strokePaint.setColor(Color.BLACK);
                strokePaint.setShader(new BitmapShader(mosaicBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            } else {
                strokePaint.setShader(null);
                strokePaint.setColor(stroke.color);
            }
            canvas.drawPath(stroke.path, strokePaint);
        }
        strokePaint.setShader(null);
    }

    /** {@link #secondaryBitmap}, made from {@link #bitmap} in blocks of about 1/64 of its longer side. */
    public Bitmap mosaicBitmap() {
        if (secondaryBitmap == null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int block = Math.max(8, Math.max(width, height) / 64);
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / block), Math.max(1, height / block), false);
            secondaryBitmap = Bitmap.createScaledBitmap(small, width, height, false);
            if (small != secondaryBitmap && small != bitmap) {
                small.recycle();
            }
        }
        return secondaryBitmap;
    }

    private void drawClipWindow(Canvas canvas) {
        RectF c = clipFrame;
        RectF d = drawRect;
        canvas.drawRect(d.left, d.top, d.right, c.top, shadePaint);
        canvas.drawRect(d.left, c.bottom, d.right, d.bottom, shadePaint);
        canvas.drawRect(d.left, c.top, c.left, c.bottom, shadePaint);
        canvas.drawRect(c.right, c.top, d.right, c.bottom, shadePaint);
        float line = Math.max(2f, clipHelper.touchSlop / 24f);
        clipPaint.setStrokeWidth(line);
        canvas.drawRect(c, clipPaint);
        // Corner marks show where the window can be taken.
        float mark = Math.min(clipHelper.touchSlop, Math.min(c.width(), c.height()) / 2f);
        clipPaint.setStrokeWidth(line * 3f);
        float[] corners = {
                c.left, c.top, c.left + mark, c.top, c.left, c.top, c.left, c.top + mark,
                c.right, c.top, c.right - mark, c.top, c.right, c.top, c.right, c.top + mark,
                c.left, c.bottom, c.left + mark, c.bottom, c.left, c.bottom, c.left, c.bottom - mark,
                c.right, c.bottom, c.right - mark, c.bottom, c.right, c.bottom, c.right, c.bottom - mark};
        canvas.drawLines(corners, clipPaint);
    }

    /**
     * The edited picture: the image with its strokes and stickers, turned by {@link #rotation}.
     * Null without an image. The caller owns the bitmap.
     */
    public Bitmap render() {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Matrix out = new Matrix();
        out.setRotate(rotation);
        RectF bounds = new RectF();
        out.mapRect(bounds, originRect);
        out.postTranslate(-bounds.left, -bounds.top);
        Bitmap result = Bitmap.createBitmap(Math.max(1, Math.round(bounds.width())), Math.max(1, Math.round(bounds.height())), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.concat(out);
        drawImage(canvas);
        Matrix viewToImage = new Matrix();
        if (displayMatrix().invert(viewToImage)) {
            canvas.concat(viewToImage);
            for (CallError sticker : stickers) {
                if (sticker.getParent() == null || sticker.getVisibility() != android.view.View.VISIBLE) {
                    continue;
                }
                canvas.save();
                canvas.translate(sticker.getX(), sticker.getY());
                sticker.draw(canvas);
                canvas.restore();
            }
        }
        return result;
    }
}
