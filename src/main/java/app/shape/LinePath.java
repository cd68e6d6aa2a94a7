/*
 * Segment that appends a line to (x, y) in local space, transforming the path by the inverse
 * matrix and then back.
 */
package app.shape;

import android.graphics.Matrix;
import android.graphics.Path;

public final class LinePath extends ShapePath {
    public float x;
    public float y;

    @Override
    public final void applyToPath(Matrix matrix, Path path) {
        Matrix inverse = this.matrix;
        matrix.invert(inverse);
        path.transform(inverse);
        path.lineTo(this.x, this.y);
        path.transform(matrix);
    }
}
