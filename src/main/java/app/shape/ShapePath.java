/*
 * Path segment with its own matrix; subclasses append themselves to a Path.
 */
package app.shape;

import android.graphics.Matrix;
import android.graphics.Path;

public abstract class ShapePath {
    public final Matrix matrix = new Matrix();

    public abstract void applyToPath(Matrix matrix, Path path);
}
