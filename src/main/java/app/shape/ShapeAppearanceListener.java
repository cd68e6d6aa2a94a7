/*
 * Receives a new ShapeAppearanceModel through its single setter.
 */
package app.shape;

public interface ShapeAppearanceListener {
    void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel);
}
