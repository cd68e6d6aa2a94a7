/*
 * Immutable set of three audio processing switches copied from a builder; DEFAULT comes from a
 * builder whose settings were never changed. Equality compares the three flags and requires
 * exactly this class.
 */
package media.output;

import app.bridge2.MenuItemPopup;

public final class AudioProcessingConfig {
    public final boolean autoGainControl;
    public static final AudioProcessingConfig DEFAULT = new MenuItemPopup().build();
    public final boolean echoCancellation;
    public final boolean noiseSuppression;

    public AudioProcessingConfig(MenuItemPopup builder) {
        this.echoCancellation = builder.echoCancellation;
        this.noiseSuppression = builder.noiseSuppression;
        this.autoGainControl = builder.autoGainControl;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || AudioProcessingConfig.class != obj.getClass()) {
            return false;
        }
        AudioProcessingConfig other = (AudioProcessingConfig) obj;
        return this.echoCancellation == other.echoCancellation && this.noiseSuppression == other.noiseSuppression && this.autoGainControl == other.autoGainControl;
    }

    @Override
    public final int hashCode() {
        // Packs the flags into three bits (echo 4, noise 2, gain 1), so each of the eight
        // combinations gets its own hash. For example, echo on, noise off and gain on gives 4 + 0
        // + 1 = 5.
        return ((this.echoCancellation ? 1 : 0) << 2) + ((this.noiseSuppression ? 1 : 0) << 1) + (this.autoGainControl ? 1 : 0);
    }
}
