package app.shape;

import corner.CornerShape;
import edge.ProviderSource;
import provider.Provider2;

/**
 * Mutable counterpart of ShapeAppearanceModel. Fields are loosely typed, so a value of the wrong
 * type is only caught when build() casts it, as a ClassCastException.
 */
public final class ShapeAppearanceModelBuilder {
    public Object topLeftCorner;
    public Object topRightCorner;
    public Object bottomRightCorner;
    public Object bottomLeftCorner;
    public Object topLeftCornerSize;
    public Object topRightCornerSize;
    public Object bottomRightCornerSize;
    public Object bottomLeftCornerSize;
    public ProviderSource topLeftEdge;
    public ProviderSource topRightEdge;
    public Provider2 bottomRightEdge;
    public ProviderSource bottomLeftEdge;

    /**
     * Starts from the same defaults as ShapeAppearanceModel(): each corner gets a CornerTreatment,
     * a zero absolute size and a TypeCodeEnum edge.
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
        this.topLeftEdge = new TypeCodeEnum();
        this.topRightEdge = new TypeCodeEnum();
        this.bottomRightEdge = new TypeCodeEnum();
        this.bottomLeftEdge = new TypeCodeEnum();
    }

    /**
     * Copies references only, so the model and this builder share the same corner, size and edge
     * objects.
     */
    public ShapeAppearanceModel build() {
        // This constructor leaves every field unset; all twelve are assigned below.
        ShapeAppearanceModel info = new ShapeAppearanceModel(0);
        info.topLeftCorner = (CornerShape) this.topLeftCorner;
        info.topRightCorner = (CornerShape) this.topRightCorner;
        info.bottomRightCorner = (CornerShape) this.bottomRightCorner;
        info.bottomLeftCorner = (CornerShape) this.bottomLeftCorner;
        info.topLeftCornerSize = (CornerSize) this.topLeftCornerSize;
        info.topRightCornerSize = (CornerSize) this.topRightCornerSize;
        info.bottomRightCornerSize = (CornerSize) this.bottomRightCornerSize;
        info.bottomLeftCornerSize = (CornerSize) this.bottomLeftCornerSize;
        info.topLeftEdge = (TypeCodeEnum) this.topLeftEdge;
        info.topRightEdge = (TypeCodeEnum) this.topRightEdge;
        info.bottomRightEdge = (TypeCodeEnum) this.bottomRightEdge;
        info.bottomLeftEdge = (TypeCodeEnum) this.bottomLeftEdge;
        return info;
    }

    // Creates a builder with every field left unset, to be filled by the caller.
    public ShapeAppearanceModelBuilder(int unused) {
    }
}
