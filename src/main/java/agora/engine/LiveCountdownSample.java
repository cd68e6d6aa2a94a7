/*
 * An immutable snapshot of one countdown sample, compared by value over all five fields.
 * FrameTicker keeps scheduling frames only while remainingMs is above zero. equals, hashCode and
 * toString all cover the same fields in the same order, so two equal samples also hash alike.
 */
package agora.engine;

import com.google.crypto.tink.shaded.protobuf.s0_2;

import util.Logger2;

public final class LiveCountdownSample {
    public LiveCountdownSample(
            long seconds,
            double progress,
            int colorIndex,
            long remainingMs,
            long nextNumberDelayMs
    ) {
        super();
        this.seconds = seconds;
        this.progress = progress;
        this.colorIndex = colorIndex;
        this.remainingMs = remainingMs;
        this.nextNumberDelayMs = nextNumberDelayMs;
    }


    public final long seconds;

    public final double progress;

    public final int colorIndex;

    /**
     * FrameTicker stops re-posting its frame callback once this reaches 0 or less.
     */
    public final long remainingMs;

    public final long nextNumberDelayMs;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LiveCountdownSample sample)) {
            return false;
        } else {
            if (this.seconds != sample.seconds) {
                return false;
            } else if (Double.compare(this.progress, sample.progress) != 0) {
                return false;
            } else if (this.colorIndex != sample.colorIndex) {
                return false;
            } else if (this.remainingMs != sample.remainingMs) {
                return false;
            } else {
                return this.nextNumberDelayMs == sample.nextNumberDelayMs;
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds in every field that equals compares: seconds first, with nextNumberDelayMs added
        // last.
        int result = s0_2.a(Long.hashCode(this.seconds) * 31, 31, this.progress);
        return Long.hashCode(this.nextNumberDelayMs) +
                s0_2.c(Logger2.combineHash(this.colorIndex, result, 31), 31, this.remainingMs);
    }

    @Override
    public String toString() {
        // Produces, for example, "LiveCountdownSample(seconds=3, progress=0.5, colorIndex=1,
        // remainingMs=2500, nextNumberDelayMs=500)".
        var sb = new StringBuilder("LiveCountdownSample(seconds=");
        sb.append(this.seconds);
        sb.append(", progress=");
        sb.append(this.progress);
        sb.append(", colorIndex=");
        sb.append(this.colorIndex);
        sb.append(", remainingMs=");
        sb.append(this.remainingMs);
        sb.append(", nextNumberDelayMs=");
        sb.append(this.nextNumberDelayMs);
        sb.append(")");
        return sb.toString();
    }
}
