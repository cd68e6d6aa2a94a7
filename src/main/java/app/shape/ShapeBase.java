/*
 * Base of the shape parts; it allocates a Matrix at class load and on each construction.
 */
package app.shape;

import android.graphics.Matrix;

public abstract class ShapeBase {
    static {
        new Matrix();
    }

    public ShapeBase() {
        new Matrix();
    }
}
