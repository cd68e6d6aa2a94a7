/*
 * Holds a CameraSelector together with the image qualities found for it, and gives the pair value
 * equality so that equal pairs match in sets and as map keys. Both fields must be non-null,
 * because equals and hashCode call methods on them.
 */
package camera.quality;

import androidx.camera.core.CameraSelector;

import java.util.List;

public final class CameraSelectorImageQualities {
    public final CameraSelector camSelector;
    public final Object qualities;

    public CameraSelectorImageQualities(CameraSelector camSelector, List list) {
        this.camSelector = camSelector;
        this.qualities = list;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CameraSelectorImageQualities) {
                CameraSelectorImageQualities cameraSelectorQualities = (CameraSelectorImageQualities) obj;
                return this.camSelector.equals(cameraSelectorQualities.camSelector) && this.qualities.equals(cameraSelectorQualities.qualities);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Example: qualities hash 5 and selector hash 2 give 5 + 2 * 31 = 67.
        return this.qualities.hashCode() + (this.camSelector.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "CameraSelectorImageQualities(camSelector=" + this.camSelector + ", qualities=" + this.qualities + ")";
    }
}
