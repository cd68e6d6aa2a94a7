// Stand-in for Agora's RtcConnection (io.agora.rtc2), whose SDK's native core cannot load on the JVM.
package io.agora.rtc2;

import java.util.Objects;

/** A channel name and the local uid used in it. */
public class RtcConnection {
    public String channelId;
    public int localUid;

    public RtcConnection() {
    }

    public RtcConnection(String channelId, int localUid) {
        this.channelId = channelId;
        this.localUid = localUid;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RtcConnection)) return false;
        RtcConnection that = (RtcConnection) other;
        return localUid == that.localUid && Objects.equals(channelId, that.channelId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(channelId, localUid);
    }

    @Override
    public String toString() {
        return "RtcConnection{channelId=" + channelId + ", localUid=" + localUid + "}";
    }
}
