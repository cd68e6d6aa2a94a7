/*
 * Immutable set of four nullable Double margins, top, right, bottom and left, with value equality,
 * an ordered hash and a labelled toString.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class SlotMargin {
    public final Double top;
    public final Double right;
    public final Double bottom;
    public final Double left;

    /**
     * Parameters run clockwise from top, so new SlotMargin(8.0, 0.0, 8.0, 0.0) gives 8 above and
     * below and 0 at the sides.
     */
    public SlotMargin(Double top, Double right, Double bottom, Double left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(SlotMargin.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        SlotMargin that = (SlotMargin) other;
        return AudioDebugConfig.deepEquals(this.top, that.top) && AudioDebugConfig.deepEquals(this.right, that.right) && AudioDebugConfig.deepEquals(this.bottom, that.bottom) && AudioDebugConfig.deepEquals(this.left, that.left);
    }

    @Override
    public final int hashCode() {
        // top, right and bottom go through Logger2.combineHash, and left's deepHash is added last
        // with no multiply, so swapping the values of two sides usually changes the hash.
        int result = SlotMargin.class.hashCode() * 31;
        result = Logger2.combineHash(this.top, result, 31);
        result = Logger2.combineHash(this.right, result, 31);
        result = Logger2.combineHash(this.bottom, result, 31);
        return AudioDebugConfig.deepHash(this.left) + result;
    }

    @Override
    public final String toString() {
        return "SlotMargin(top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ", left=" + this.left + ")";
    }
}
