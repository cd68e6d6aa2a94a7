package styles;

import com.umiteam.app.R;

/**
 * The attribute arrays ShapeAppearanceModel reads (declared in res/values/attrs.xml): a shape
 * appearance style's corner families and sizes, and a view's shape appearance reference and
 * overlay.
 */
public final class ShapeAppearanceStyleable {
    /** cornerFamily, cornerFamilyBottomLeft/BottomRight/TopLeft/TopRight, then cornerSize and the same four. */
    public static final int[] shapeAppearance = R.styleable.ShapeAppearance;
    /** shapeAppearance, shapeAppearanceOverlay. */
    public static final int[] shapeAppearanceReference = R.styleable.MaterialShape;

    private ShapeAppearanceStyleable() {
    }
}
