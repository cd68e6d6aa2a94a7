/*
 * Immutable width and height pair, both boxed Longs, compared and hashed by value.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class CameraSize {

    public final Long width;
    public final Long height;

    public CameraSize(Long width, Long height) {

        this.width = width;
        this.height = height;

    }

    @Override
    public final boolean equals(Object other) {
        // The class of other must be exactly CameraSize, so null or any other type is unequal
        // before any field is read.
        if (other == null || !other.getClass().equals(CameraSize.class)) return false;
        if (this == other) return true;
        final CameraSize right = (CameraSize) other;
        return AudioDebugConfig.deepEquals(this.width, right.width) 
            && AudioDebugConfig.deepEquals(this.height, right.height);
    }

    @Override
    public final int hashCode() {
        // The result is 31*(31*classHash + hash(width)) + hash(height), so swapping width and
        // height normally gives a different hash.
        int result = CameraSize.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(width);
        result = 31 * result + AudioDebugConfig.deepHash(height);
        return result;
    }

    @Override
    public final String toString() {
        return "CameraSize(" +
            "width=" + width +
            ", height=" + height +
            ')';
    }

}
