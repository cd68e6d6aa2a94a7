/*
 * Pairs a CameraSelector with an ArrayList of video qualities under value equality, in the same
 * form as the image variant. Because of the instanceof check, an instance never equals an
 * image-qualities object.
 */
package camera.quality;

import androidx.camera.core.CameraSelector;

import java.util.ArrayList;

public final class CameraSelectorVideoQualities {
    public final CameraSelector camSelector;
    public final ArrayList qualities;

    public CameraSelectorVideoQualities(CameraSelector camSelector, ArrayList arrayList) {
        this.camSelector = camSelector;
        this.qualities = arrayList;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CameraSelectorVideoQualities) {
                CameraSelectorVideoQualities cameraSelectorQualities = (CameraSelectorVideoQualities) obj;
                // Both fields must be non-null, and the lists match only when they hold equal
                // elements in the same order.
                return this.camSelector.equals(cameraSelectorQualities.camSelector) && this.qualities.equals(cameraSelectorQualities.qualities);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects always get equal
        // hashes.
        return this.qualities.hashCode() + (this.camSelector.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "CameraSelectorVideoQualities(camSelector=" + this.camSelector + ", qualities=" + this.qualities + ")";
    }
}
