/*
 * ShapeBase subtype constructed either from a path list with a matrix or from one arc.
 */
package app.shape;

import android.graphics.Matrix;

import java.util.ArrayList;

public final class ShapePathGroup extends ShapeBase {
    public ShapePathGroup(ArrayList arrayList, Matrix matrix) {
    }

    public ShapePathGroup(ArcShapePath arcPath) {
    }
}
