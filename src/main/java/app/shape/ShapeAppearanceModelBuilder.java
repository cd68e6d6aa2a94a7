/*
 * Mutable builder for ShapeAppearanceModel. Callers set corner treatments, sizes and edges field
 * by field, and build then copies the references into a new model. The corner and size fields are
 * typed Object, so a value of the wrong type is caught only by the casts in build.
 */
package app.shape;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;

public final class ShapeAppearanceModelBuilder {
    public Object topLeftCorner;
    public Object topRightCorner;
    public Object bottomRightCorner;
    public Object bottomLeftCorner;
    public Object topLeftCornerSize;
    public Object topRightCornerSize;
    public Object bottomRightCornerSize;
    public Object bottomLeftCornerSize;
    public EdgeTreatment topLeftEdge;
    public EdgeTreatment topRightEdge;
    public EdgeTreatment bottomRightEdge;
    public EdgeTreatment bottomLeftEdge;

    /**
     * The defaults match ShapeAppearanceModel's no-argument constructor: plain corners, zero
     * absolute sizes and plain edges, each a separate object.
     */
    public ShapeAppearanceModelBuilder() {
        this.topLeftCorner = new CornerTreatment();
        this.topRightCorner = new CornerTreatment();
        this.bottomRightCorner = new CornerTreatment();
        this.bottomLeftCorner = new CornerTreatment();
        this.topLeftCornerSize = new AbsoluteCornerSize(0.0f);
        this.topRightCornerSize = new AbsoluteCornerSize(0.0f);
        this.bottomRightCornerSize = new AbsoluteCornerSize(0.0f);
        this.bottomLeftCornerSize = new AbsoluteCornerSize(0.0f);
        this.topLeftEdge = new EdgeTreatment();
        this.topRightEdge = new EdgeTreatment();
        this.bottomRightEdge = new EdgeTreatment();
        this.bottomLeftEdge = new EdgeTreatment();
    }

    public ShapeAppearanceModel build() {
        // Building starts from the empty model so that every field comes from this builder. A
        // value of the wrong type throws ClassCastException here, while null fields pass the casts
        // and reach the model as null.
        ShapeAppearanceModel info = new ShapeAppearanceModel(0);
        info.topLeftCorner = (CornerTreatment) this.topLeftCorner;
        info.topRightCorner = (CornerTreatment) this.topRightCorner;
        info.bottomRightCorner = (CornerTreatment) this.bottomRightCorner;
        info.bottomLeftCorner = (CornerTreatment) this.bottomLeftCorner;
        info.topLeftCornerSize = (CornerSize) this.topLeftCornerSize;
        info.topRightCornerSize = (CornerSize) this.topRightCornerSize;
        info.bottomRightCornerSize = (CornerSize) this.bottomRightCornerSize;
        info.bottomLeftCornerSize = (CornerSize) this.bottomLeftCornerSize;
        info.topLeftEdge = (EdgeTreatment) this.topLeftEdge;
        info.topRightEdge = (EdgeTreatment) this.topRightEdge;
        info.bottomRightEdge = (EdgeTreatment) this.bottomRightEdge;
        info.bottomLeftEdge = (EdgeTreatment) this.bottomLeftEdge;
        // The model holds this builder's objects, so building twice yields models that share them.
        return info;
    }

    // Creates a builder with every field left unset, to be filled by the caller.
    public ShapeAppearanceModelBuilder(int unused) {
    }
}
