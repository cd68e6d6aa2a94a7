/*
 * Describes a shape's four corners and four edges; each corner has a treatment and a size. Models
 * are built from theme attributes in three steps. fromAttributes reads the shape appearance style
 * and overlay references, create applies them as themes and reads corner families and sizes into a
 * builder, and build turns that builder into the model. toBuilder goes the other way for edits,
 * and isRoundRect tells whether the shape is a plain rounded rectangle.
 */
package app.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.crypto.tink.shaded.protobuf.p1_2;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RelativeCornerSize;
import styles.ShapeAppearanceStyleable;

public final class ShapeAppearanceModel {
    public CornerTreatment topLeftCorner;
    public CornerTreatment topRightCorner;
    public CornerTreatment bottomRightCorner;
    public CornerTreatment bottomLeftCorner;
    /**
     * Corner sizes are resolved against a bounds rectangle at use time, so relative sizes scale
     * with that rectangle.
     */
    public CornerSize topLeftCornerSize;
    public CornerSize topRightCornerSize;
    public CornerSize bottomRightCornerSize;
    public CornerSize bottomLeftCornerSize;
    public EdgeTreatment topLeftEdge;
    public EdgeTreatment topRightEdge;
    public EdgeTreatment bottomRightEdge;
    public EdgeTreatment bottomLeftEdge;

    /**
     * The defaults are plain corner treatments, zero absolute sizes and plain edges, and every
     * model gets its own new objects.
     */
    public ShapeAppearanceModel() {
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

    public static ShapeAppearanceModelBuilder create(Context context, int themeResId, int overlayResId, AbsoluteCornerSize defaultCornerSize) {
        Context contextThemeWrapper = new ContextThemeWrapper(context, themeResId);
        // A non-zero overlay is layered on top of the base theme, so its values win wherever both
        // define an attribute.
        if (overlayResId != 0) {
            contextThemeWrapper = new ContextThemeWrapper(contextThemeWrapper, overlayResId);
        }
        TypedArray obtainStyledAttributes = contextThemeWrapper.obtainStyledAttributes(ShapeAppearanceStyleable.shapeAppearance);
        try {
            // Shared values act as fallbacks: the family at index 0 (default 0) and the size at
            // index 5 (default defaultCornerSize) apply to any corner whose own index is absent.
            int cornerFamily = obtainStyledAttributes.getInt(0, 0);
            int topLeftFamily = obtainStyledAttributes.getInt(3, cornerFamily);
            int topRightFamily = obtainStyledAttributes.getInt(4, cornerFamily);
            int bottomRightFamily = obtainStyledAttributes.getInt(2, cornerFamily);
            int bottomLeftFamily = obtainStyledAttributes.getInt(1, cornerFamily);
            // For example, with a dimension at index 5 and a fraction only at index 8, the top
            // left corner gets the fraction and the other three corners share the dimension.
            CornerSize cornerSize = readCornerSize(obtainStyledAttributes, 5, defaultCornerSize);
            CornerSize topLeftSize = readCornerSize(obtainStyledAttributes, 8, cornerSize);
            CornerSize topRightSize = readCornerSize(obtainStyledAttributes, 9, cornerSize);
            CornerSize bottomRightSize = readCornerSize(obtainStyledAttributes, 7, cornerSize);
            CornerSize bottomLeftSize = readCornerSize(obtainStyledAttributes, 6, cornerSize);
            // Edges are not read from the theme, so the builder's default plain edges carry into
            // the model.
            ShapeAppearanceModelBuilder shapeAppearanceModelBuilder = new ShapeAppearanceModelBuilder();
            shapeAppearanceModelBuilder.topLeftCorner = p1_2.b(topLeftFamily);
            shapeAppearanceModelBuilder.topLeftCornerSize = topLeftSize;
            shapeAppearanceModelBuilder.topRightCorner = p1_2.b(topRightFamily);
            shapeAppearanceModelBuilder.topRightCornerSize = topRightSize;
            shapeAppearanceModelBuilder.bottomRightCorner = p1_2.b(bottomRightFamily);
            shapeAppearanceModelBuilder.bottomRightCornerSize = bottomRightSize;
            shapeAppearanceModelBuilder.bottomLeftCorner = p1_2.b(bottomLeftFamily);
            shapeAppearanceModelBuilder.bottomLeftCornerSize = bottomLeftSize;
            return shapeAppearanceModelBuilder;
        } finally {
            // Recycling in finally releases the TypedArray even when reading throws, and the array
            // must not be used afterwards.
            obtainStyledAttributes.recycle();
        }
    }

    public static ShapeAppearanceModelBuilder fromAttributes(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        AbsoluteCornerSize absoluteCornerSize = new AbsoluteCornerSize(0);
        // Only the two resource references are read here, with 0 meaning not set; create skips an
        // overlay of 0.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, ShapeAppearanceStyleable.shapeAppearanceReference, defStyleAttr, defStyleRes);
        int shapeAppearanceResId = obtainStyledAttributes.getResourceId(0, 0);
        int overlayResId = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        return create(context, shapeAppearanceResId, overlayResId, absoluteCornerSize);
    }

    // Dimensions become absolute sizes, fractions relative ones; anything else keeps the default.
    public static CornerSize readCornerSize(TypedArray typedArray, int index, CornerSize cornerSize) {
        TypedValue peekValue = typedArray.peekValue(index);
        if (peekValue == null) {
            return cornerSize;
        }
        int type = peekValue.type;
        // Types 5 and 6 are TypedValue.TYPE_DIMENSION and TYPE_FRACTION. An 8dp value at density
        // 2.0 becomes an absolute 16 px. A 50% fraction becomes a relative 0.5, because the base
        // and parent base are both 1.
        return type == 5 ? new AbsoluteCornerSize(TypedValue.complexToDimensionPixelSize(peekValue.data, typedArray.getResources().getDisplayMetrics())) : type == 6 ? new RelativeCornerSize(peekValue.getFraction(1.0f, 1.0f)) : cornerSize;
    }

    public final boolean isRoundRect(RectF rectF) {
        boolean sameCornerSizes;
        // Edges count as default only when each is exactly EdgeTreatment, because
        // getClass().equals rejects subclasses.
        boolean defaultShape = this.bottomLeftEdge.getClass().equals(EdgeTreatment.class) && this.topRightEdge.getClass().equals(EdgeTreatment.class) && this.topLeftEdge.getClass().equals(EdgeTreatment.class) && this.bottomRightEdge.getClass().equals(EdgeTreatment.class);
        // All four corner sizes are resolved against the same rectangle and must equal the top
        // left size exactly as floats. For example, 12, 12, 12 and 12.5 fail.
        float cornerSize = this.topLeftCornerSize.getCornerSize(rectF);
        if (this.topRightCornerSize.getCornerSize(rectF) == cornerSize && this.bottomLeftCornerSize.getCornerSize(rectF) == cornerSize && this.bottomRightCornerSize.getCornerSize(rectF) == cornerSize) {
            sameCornerSizes = true;
        } else {
            sameCornerSizes = false;
        }
        if (!(this.topRightCorner instanceof CornerTreatment) || !(this.topLeftCorner instanceof CornerTreatment) || !(this.bottomRightCorner instanceof CornerTreatment) || !(this.bottomLeftCorner instanceof CornerTreatment)) {
            defaultShape = false;
        }
        // The result is true only when both checks pass: plain edges with CornerTreatment corners,
        // and one shared corner size.
        boolean roundRect = sameCornerSizes & defaultShape;
        if (!defaultShape || !roundRect) {
            return false;
        }
        return true;
    }

    public final ShapeAppearanceModelBuilder toBuilder() {
        // The builder receives this model's own objects, not copies, so a model built from it
        // shares those objects with this one.
        ShapeAppearanceModelBuilder shapeAppearanceModelBuilder = new ShapeAppearanceModelBuilder(0);
        shapeAppearanceModelBuilder.topLeftCorner = this.topLeftCorner;
        shapeAppearanceModelBuilder.topRightCorner = this.topRightCorner;
        shapeAppearanceModelBuilder.bottomRightCorner = this.bottomRightCorner;
        shapeAppearanceModelBuilder.bottomLeftCorner = this.bottomLeftCorner;
        shapeAppearanceModelBuilder.topLeftCornerSize = this.topLeftCornerSize;
        shapeAppearanceModelBuilder.topRightCornerSize = this.topRightCornerSize;
        shapeAppearanceModelBuilder.bottomRightCornerSize = this.bottomRightCornerSize;
        shapeAppearanceModelBuilder.bottomLeftCornerSize = this.bottomLeftCornerSize;
        shapeAppearanceModelBuilder.topLeftEdge = this.topLeftEdge;
        shapeAppearanceModelBuilder.topRightEdge = this.topRightEdge;
        shapeAppearanceModelBuilder.bottomRightEdge = this.bottomRightEdge;
        shapeAppearanceModelBuilder.bottomLeftEdge = this.bottomLeftEdge;
        return shapeAppearanceModelBuilder;
    }

    // Creates a model with every field left unset, to be filled by the caller.
    public ShapeAppearanceModel(int unused) {
    }
}
