/*
 * Holds an immutable pair of counts, lost and total, as a value type whose equality and hash use
 * both fields.
 */
package app.rtc4;

import unnamed.StringFormat;

public final class PacketLossWindow {
    public final long lost;
    public final long total;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PacketLossWindow)) {
            return false;
        }
        PacketLossWindow packetLossWindow = (PacketLossWindow) other;
        return this.lost == packetLossWindow.lost && this.total == packetLossWindow.total;
    }

    @Override
    public final int hashCode() {
        // The hash is lost times 31 plus total. For example, lost=2 and total=10 give 2*31+10 =
        // 72.
        return Long.hashCode(this.total) + (Long.hashCode(this.lost) * 31);
    }

    @Override
    public final String toString() {
        // The text prints as PacketWindow(lost=2, total=10), a label that differs from the class
        // name.
        return StringFormat.appendAndClose(StringFormat.openWith(this.lost, "PacketWindow(lost=", ", total="), this.total, ")");
    }

    public PacketLossWindow(long lost, long total) {
        this.lost = lost;
        this.total = total;
    }
}
