/*
 * Immutable value for one camera capture option: a frame size plus a frame-rate range. Equality
 * and hashing cover all four fields, so identical options compare equal and collapse to one entry
 * in a set or map.
 */
package app.rtc3;

public final class CameraFormatCandidate {

    public final int width;

    public final int height;

    public final int minFps;

    public final int maxFps;

    public CameraFormatCandidate(int width, int height, int minFps, int maxFps) {
        this.width = width;
        this.height = height;
        this.minFps = minFps;
        this.maxFps = maxFps;
    }

    /**
     * Identity returns true at once. Otherwise the other object must be a CameraFormatCandidate
     * whose width, height, minFps and maxFps all match.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof CameraFormatCandidate)) {
                return false;
            }
            CameraFormatCandidate candidate = (CameraFormatCandidate) other;
            if (this.width != candidate.width) {
                return false;
            }
            if (this.height != candidate.height) {
                return false;
            }
            if (this.minFps != candidate.minFps) {
                return false;
            }
            if (this.maxFps != candidate.maxFps) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        // Folds the fields with the multiply-by-31 scheme so equal candidates hash alike. For
        // example, 640x480 at 15 to 30 gives ((640*31+480)*31+15)*31+30 = 19528015.
        return (((((Integer.hashCode(this.width) * 31) + Integer.hashCode(this.height)) * 31) + Integer.hashCode(this.minFps)) * 31) + Integer.hashCode(this.maxFps);
    }

    public String toString() {
        return "CameraFormatCandidate(width=" + this.width + ", height=" + this.height + ", minFps=" + this.minFps + ", maxFps=" + this.maxFps + ")";
    }
}
