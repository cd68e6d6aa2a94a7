/*
 * Immutable placement settings: a visibility flag, an id to place relative to, an alignment with a
 * fallback alignment, and a gap given as a fixed value, a ratio and a minimum. Equality compares
 * all seven fields. The hash chains the first three fields with the 31 multiplier, passes the
 * three Double fields through Logger2.combineHash, and then adds fallbackAlign.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class ComponentPlacement {

    public final Boolean visible;
    public final String relativeTo;
    public final LayerKind align;
    public final Double gap;
    public final Double gapRatio;
    public final Double minGap;
    public final LayerKind fallbackAlign;

    /**
     * Stores each argument as given, in field order, with no checks, so any field may be null.
     */
    public ComponentPlacement(Boolean visible, String relativeTo, LayerKind align, Double gap, Double gapRatio, Double minGap, LayerKind fallbackAlign) {

        this.visible = visible;
        this.relativeTo = relativeTo;
        this.align = align;
        this.gap = gap;
        this.gapRatio = gapRatio;
        this.minGap = minGap;
        this.fallbackAlign = fallbackAlign;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(ComponentPlacement.class)) return false;
        if (this == other) return true;
        final ComponentPlacement right = (ComponentPlacement) other;
        // Two placements are equal only when all seven fields match, including both alignments.
        return AudioDebugConfig.deepEquals(this.visible, right.visible) &&AudioDebugConfig.deepEquals(this.relativeTo, right.relativeTo) &&AudioDebugConfig.deepEquals(this.align, right.align) &&AudioDebugConfig.deepEquals(this.gap, right.gap) &&AudioDebugConfig.deepEquals(this.gapRatio, right.gapRatio) &&AudioDebugConfig.deepEquals(this.minGap, right.minGap) &&AudioDebugConfig.deepEquals(this.fallbackAlign, right.fallbackAlign);
    }

    @Override
    public final int hashCode() {
        int result = ComponentPlacement.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(visible);
        result = 31 * result + AudioDebugConfig.deepHash(relativeTo);
        result = 31 * result + AudioDebugConfig.deepHash(align);
        // The three Double fields go through Logger2.combineHash in declaration order;
        // reordering these calls changes the hash.
        result = Logger2.combineHash(gap, 31 * result, 31);
        result = Logger2.combineHash(gapRatio, result, 31);
        result = Logger2.combineHash(minGap, result, 31);
        // fallbackAlign's hash is added to the value that combineHash returned, with no further
        // multiply by 31.
        result = result + AudioDebugConfig.deepHash(fallbackAlign);
        return result;
    }

    @Override
    public final String toString() {
        return "ComponentPlacement(" +
            "visible=" + visible +
            ", relativeTo=" + relativeTo +
            ", align=" + align +
            ", gap=" + gap +
            ", gapRatio=" + gapRatio +
            ", minGap=" + minGap +
            ", fallbackAlign=" + fallbackAlign +
            ')';
    }

}
