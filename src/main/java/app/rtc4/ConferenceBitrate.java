/*
 * Immutable kbps range that is compared field by field, so two instances with the same bounds are
 * equal.
 */
package app.rtc4;

import unnamed.StringFormat;

public final class ConferenceBitrate {
    public final int minKbps;
    public final int maxKbps;

    public ConferenceBitrate(int minKbps, int maxKbps) {
        this.minKbps = minKbps;
        this.maxKbps = maxKbps;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConferenceBitrate)) {
            return false;
        }
        ConferenceBitrate other = (ConferenceBitrate) obj;
        if (this.minKbps != other.minKbps) {
            return false;
        }
        return this.maxKbps == other.maxKbps;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 * minKbps + maxKbps, because Integer.hashCode returns the int itself. For
        // example, (300, 1500) gives 9300 + 1500 = 10800.
        int result = Integer.hashCode(this.minKbps) * 31;
        return Integer.hashCode(this.maxKbps) + result;
    }

    @Override
    public final String toString() {
        return StringFormat.formatPair(this.minKbps, "ConferenceBitrate(minKbps=", this.maxKbps, ", maxKbps=", ")");
    }
}
