/*
 * Immutable value holding capture width, height, capture frame rate and output frame rate, with
 * value equality and hashing over all four fields.
 */
package app.rtc3;

/**
 * 视频采集参数数据类
 */
public final class CaptureState
{
    public final int width;
    public final int height;
    public final int captureFps;
    public final int outputFps;

    public CaptureState(int width, int height, int captureFps, int outputFps)
    {
        this.width = width;
        this.height = height;
        this.captureFps = captureFps;
        this.outputFps = outputFps;
    }

    @Override
    public String toString() {
        return "CaptureState(width=" + this.width + ", height=" + this.height + ", captureFps=" + this.captureFps + ", outputFps=" + this.outputFps + ")";
    }

    /**
     * Folds the fields in declaration order with multiplier 31; for example 1280x720 at 30/30
     * gives ((1280*31+720)*31+30)*31+30 = 38825360.
     */
    @Override
    public int hashCode() {
        int hash = Integer.hashCode(this.width);
        int combined = hash * 31 + Integer.hashCode(this.height);
        hash = combined * 31 + Integer.hashCode(this.captureFps);
        combined = hash * 31 + Integer.hashCode(this.outputFps);
        return combined;
    }

    /**
     * The same reference is equal at once; null or any other type is unequal; otherwise every
     * field must match, so equal objects also share a hash code.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CaptureState) {
                CaptureState state = (CaptureState)other;
                if (this.width != state.width) {
                    return false;
                }

                if (this.height != state.height) {
                    return false;
                }

                if (this.captureFps != state.captureFps) {
                    return false;
                }

                if (this.outputFps != state.outputFps) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }
}
