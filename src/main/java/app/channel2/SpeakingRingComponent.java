/*
 * Immutable settings for a speaking ring: visibility, ARGB color, width and fade time, compared
 * and hashed on all four fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;

import util.Logger2;

public final class SpeakingRingComponent {
    public final Boolean visible;
    public final Long colorArgb;
    public final Double width;
    public final Long fadeMs;

    public SpeakingRingComponent(Boolean visible, Long colorArgb, Double width, Long fadeMs) {
        this.visible = visible;
        this.colorArgb = colorArgb;
        this.width = width;
        this.fadeMs = fadeMs;
    }

    @Override
    public boolean equals(Object other) {
        // Requires exactly this class; null is rejected before the identity shortcut.
        if (other == null || !other.getClass().equals(SpeakingRingComponent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        SpeakingRingComponent that = (SpeakingRingComponent) other;
        return AudioDebugConfig.deepEquals(visible, that.visible) && AudioDebugConfig.deepEquals(colorArgb, that.colorArgb) && AudioDebugConfig.deepEquals(width, that.width) && AudioDebugConfig.deepEquals(fadeMs, that.fadeMs);
    }

    @Override
    public int hashCode() {
        int h = SpeakingRingComponent.class.hashCode();
        h = h * 31 + AudioDebugConfig.deepHash(visible);
        h = h * 31 + AudioDebugConfig.deepHash(colorArgb);
        // width enters through Logger2.combineHash with the hash already multiplied by 31, and
        // fadeMs is then added with no multiplier. Changing this sequence changes every hash
        // value.
        h = Logger2.combineHash(width, h * 31, 31);
        h = h + AudioDebugConfig.deepHash(fadeMs);
        return h;
    }

    @Override
    public String toString() {
        return "SpeakingRingComponent(visible=" + visible + ", colorArgb=" + colorArgb + ", width=" + width + ", fadeMs=" + fadeMs + ")";
    }
}
