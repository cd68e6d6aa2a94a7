/*
 * Immutable rectangle of four nullable Doubles giving position and size, with value equality, an
 * ordered hash and a compact toString.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class NormalizedRect {
    /**
     * The constructor accepts any Double or null. Nothing here keeps the values within 0 to 1 or
     * checks that width and height are positive.
     */
    public final Double normalizedX;
    public final Double normalizedY;
    public final Double normalizedWidth;
    public final Double normalizedHeight;

    public NormalizedRect(Double normalizedX, Double normalizedY, Double normalizedWidth, Double normalizedHeight) {
        this.normalizedX = normalizedX;
        this.normalizedY = normalizedY;
        this.normalizedWidth = normalizedWidth;
        this.normalizedHeight = normalizedHeight;
    }

    @Override
    public final boolean equals(Object other) {
        // An exact class match is required, so null or a differently typed rect never equals this
        // one.
        if (other == null || !other.getClass().equals(NormalizedRect.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        NormalizedRect that = (NormalizedRect) other;
        return AudioDebugConfig.deepEquals(this.normalizedX, that.normalizedX) && AudioDebugConfig.deepEquals(this.normalizedY, that.normalizedY) && AudioDebugConfig.deepEquals(this.normalizedWidth, that.normalizedWidth) && AudioDebugConfig.deepEquals(this.normalizedHeight, that.normalizedHeight);
    }

    @Override
    public final int hashCode() {
        int result = NormalizedRect.class.hashCode() * 31;
        result = Logger2.combineHash(this.normalizedX, result, 31);
        result = Logger2.combineHash(this.normalizedY, result, 31);
        result = Logger2.combineHash(this.normalizedWidth, result, 31);
        // normalizedHeight is the one field added without Logger2.combineHash or a trailing
        // multiply.
        return AudioDebugConfig.deepHash(this.normalizedHeight) + result;
    }

    @Override
    public final String toString() {
        // Labels are shortened to x, y, w and h, e.g. NormalizedRect(x=0.25, y=0.5, w=0.5,
        // h=0.25).
        return "NormalizedRect(x=" + this.normalizedX + ", y=" + this.normalizedY + ", w=" + this.normalizedWidth + ", h=" + this.normalizedHeight + ")";
    }
}
