/*
 * Immutable pair of a visibility flag and a diameter ratio for an avatar ripple, compared and
 * hashed on both fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;

public final class AvatarRippleComponent {
    public final Boolean visible;
    public final Double diameterRatio;

    public AvatarRippleComponent(Boolean visible, Double diameterRatio) {
        this.visible = visible;
        this.diameterRatio = diameterRatio;
    }

    @Override
    public boolean equals(Object other) {
        // Only an object of exactly this class can be equal; null returns false first.
        if (other == null || !other.getClass().equals(AvatarRippleComponent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        AvatarRippleComponent that = (AvatarRippleComponent) other;
        return AudioDebugConfig.deepEquals(visible, that.visible) && AudioDebugConfig.deepEquals(diameterRatio, that.diameterRatio);
    }

    @Override
    public int hashCode() {
        int h = AvatarRippleComponent.class.hashCode();
        h = h * 31 + AudioDebugConfig.deepHash(visible);
        h = h * 31 + AudioDebugConfig.deepHash(diameterRatio);
        return h;
    }

    @Override
    public String toString() {
        // The text label reads diameterRatioOfAvatar although the field is diameterRatio, so
        // searches over logged output must use the longer label.
        return "AvatarRippleComponent(visible=" + visible + ", diameterRatioOfAvatar=" + diameterRatio + ")";
    }
}
