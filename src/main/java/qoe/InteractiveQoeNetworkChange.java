package qoe;

/**
 * Value pair of a NetworkType and an availability flag, with equals, hashCode and toString over
 * both.
 */
public final class InteractiveQoeNetworkChange {
    public final NetworkType networkType;
    public final boolean available;

    public InteractiveQoeNetworkChange(NetworkType networkType, boolean available) {
        this.networkType = networkType;
        this.available = available;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof InteractiveQoeNetworkChange) {
                InteractiveQoeNetworkChange that = (InteractiveQoeNetworkChange) other;
                // networkType is compared with ==, so two values are equal only when they hold the
                // same NetworkType instance.
                return networkType == that.networkType && available == that.available;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false; networkType must be non-null
        // here.
        return Boolean.hashCode(available) + networkType.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "InteractiveQoeNetworkChange(networkType=" + networkType + ", available=" + available + ")";
    }
}
