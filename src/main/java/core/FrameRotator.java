package core;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Display turn of the picture editor: {@link #matrix} turns a rect about its centre and scales and
 * moves the turned rect so that it fits the bounds, centred.
 */
public final class FrameRotator {

    /** Unturned view space to the screen. */
    public final Matrix matrix = new Matrix();

    private final RectF bounds;

    private final RectF turned = new RectF();

    /** @param bounds the area the turned rect must fit; read at each {@link #rotate} */
    public FrameRotator(RectF bounds) {
        this.bounds = bounds;
    }

    /** Sets {@link #matrix} for {@code rect} turned by {@code degrees} (clockwise). */
    public void rotate(RectF rect, float degrees) {
        matrix.setRotate(degrees, rect.centerX(), rect.centerY());
        matrix.mapRect(turned, rect);
        if (turned.isEmpty() || bounds.isEmpty()) {
            return;
        }
        float scale = Math.min(bounds.width() / turned.width(), bounds.height() / turned.height());
        matrix.postScale(scale, scale, turned.centerX(), turned.centerY());
        matrix.postTranslate(bounds.centerX() - turned.centerX(), bounds.centerY() - turned.centerY());
    }
}
