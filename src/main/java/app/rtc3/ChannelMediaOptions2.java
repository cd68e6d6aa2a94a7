/*
 * Field-less value type: equals holds for any two instances, hashCode is one fixed constant, and
 * toString always returns the same text naming both auto-subscribe flags as true.
 */
package app.rtc3;

public final class ChannelMediaOptions2 {
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChannelMediaOptions2)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Boolean.hashCode(true) + ((Boolean.hashCode(true) + 0) * 31);
    }

    public String toString() {
        return "UURTCChannelMediaOptions(autoSubscribeAudio=true, autoSubscribeVideo=true)";
    }
}
