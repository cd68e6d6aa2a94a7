/*
 * Immutable background made of an image name and a backdrop ARGB color, with equality and hashing
 * over both fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;

public final class StageBackground {
    public final String imageName;
    public final Long backdropColorArgb;

    /**
     * Takes the color first and the name second, the reverse of the field order that equals,
     * hashCode and toString use. Because the two types differ, a call with the arguments swapped
     * does not compile.
     */
    public StageBackground(Long backdropColorArgb, String imageName) {
        this.imageName = imageName;
        this.backdropColorArgb = backdropColorArgb;
    }

    @Override
    public boolean equals(Object other) {
        // Requires exactly this class; null returns false first.
        if (other == null || !other.getClass().equals(StageBackground.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        StageBackground that = (StageBackground) other;
        return AudioDebugConfig.deepEquals(imageName, that.imageName) && AudioDebugConfig.deepEquals(backdropColorArgb, that.backdropColorArgb);
    }

    @Override
    public int hashCode() {
        int h = StageBackground.class.hashCode();
        h = h * 31 + AudioDebugConfig.deepHash(imageName);
        h = h * 31 + AudioDebugConfig.deepHash(backdropColorArgb);
        return h;
    }

    @Override
    public String toString() {
        return "StageBackground(imageName=" + imageName + ", backdropColorArgb=" + backdropColorArgb + ")";
    }
}
