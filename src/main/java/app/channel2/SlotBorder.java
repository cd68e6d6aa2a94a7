/*
 * Immutable border made of a Double width and a Long colour value, compared on both fields and
 * hashed through Logger2.combineHash.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class SlotBorder {

    public final Double width;
    public final Long colorArgb;

    /**
     * There is no range or null check on width or colorArgb.
     */
    public SlotBorder(Double width, Long colorArgb) {

        this.width = width;
        this.colorArgb = colorArgb;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(SlotBorder.class)) return false;
        if (this == other) return true;
        final SlotBorder right = (SlotBorder) other;
        return AudioDebugConfig.deepEquals(this.width, right.width) &&AudioDebugConfig.deepEquals(this.colorArgb, right.colorArgb);
    }

    @Override
    public final int hashCode() {
        // The class hash is the seed, multiplied by 31 before width is mixed in.
        int result = SlotBorder.class.hashCode();
        // width goes through Logger2.combineHash and colorArgb is added after; both are the
        // fields equals compares.
        result = Logger2.combineHash(width, 31 * result, 31);
        result = result + AudioDebugConfig.deepHash(colorArgb);
        return result;
    }

    @Override
    public final String toString() {
        return "SlotBorder(" +
            "width=" + width +
            ", colorArgb=" + colorArgb +
            ')';
    }

}
