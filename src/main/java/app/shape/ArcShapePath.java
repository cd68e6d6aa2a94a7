/*
 * Path segment that appends an elliptical arc, defined in its own coordinate space, to a shared
 * Path.
 */
package app.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public final class ArcShapePath extends ShapePath {
    public static final RectF TMP_ARC_BOUNDS = new RectF();
    public float startAngle;
    public float swipeAngle;
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public ArcShapePath(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final void applyToPath(Matrix matrix, Path path) {
        // The path is first moved into local space with the inverse matrix. The arc is added with
        // forceMoveTo false, so a line joins it to the current point. The path is then moved back
        // with the given matrix.
        Matrix inverse = this.matrix;
        matrix.invert(inverse);
        path.transform(inverse);
        float right = this.right;
        float bottom = this.bottom;
        RectF rectF = TMP_ARC_BOUNDS;
        rectF.set(this.left, this.top, right, bottom);
        path.arcTo(rectF, this.startAngle, this.swipeAngle, false);
        path.transform(matrix);
    }
}
