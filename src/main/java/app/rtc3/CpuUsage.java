/*
 * Immutable sample of process CPU load, together with the core count and the timestamp at which it
 * was taken. Equality and hashing cover all three fields.
 */
package app.rtc3;

/** A sample of process CPU usage. */
public final class CpuUsage {

    public final long timestampNs;

    public final double processPercent;

    public final int cores;

    /**
     * The argument order here is timestamp, cores, percent, which differs from the order toString
     * prints.
     */
    public CpuUsage(long timestampNs, int cores, double processPercent) {
        this.processPercent = processPercent;
        this.cores = cores;
        this.timestampNs = timestampNs;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof CpuUsage)) {
                return false;
            }
            CpuUsage usage = (CpuUsage) other;
            // Double.compare keeps equals consistent with Double.hashCode: NaN equals NaN, while
            // 0.0 and -0.0 count as different.
            if (Double.compare(this.processPercent, usage.processPercent) != 0) {
                return false;
            }
            if (this.cores != usage.cores) {
                return false;
            }
            if (this.timestampNs != usage.timestampNs) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        return (((Double.hashCode(this.processPercent) * 31) + Integer.hashCode(this.cores)) * 31) + Long.hashCode(this.timestampNs);
    }

    public String toString() {
        return "Usage(processPercent=" + this.processPercent + ", cores=" + this.cores + ", timestampNs=" + this.timestampNs + ")";
    }
}
