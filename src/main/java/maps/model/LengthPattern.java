/*
 * Dash or gap pattern item. Kind 1 maps to base type 2 and prints as a gap; any other kind maps to
 * base type 0 and prints as a dash. Negative lengths are clamped to 0.
 */
package maps.model;

public final class LengthPattern extends PatternItem {

    public final int kind;

    public final float length;

    public LengthPattern(float length, int kind) {
        // Example: length -3 with kind 1 gives base type 2, length 0.0, and prints "[Gap:
        // length=0.0]".
        super(kind != 1 ? 0 : 2, Math.max(length, 0.0F));
        this.kind = kind;
        this.length = Math.max(length, 0.0F);
    }

    @Override
    public final String toString() {
        int patternKind = this.kind;
        if (patternKind == 0) {
            return "[Dash: length=" + this.length + "]";
        }
        if (patternKind != 1) {
            return "[Dash: length=" + this.length + "]";
        }
        return "[Gap: length=" + this.length + "]";
    }
}
