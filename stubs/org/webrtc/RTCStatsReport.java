// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.Map;

/** A stats snapshot: the stats objects keyed by their id. */
public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    public double getTimestampUs() { return timestampUs; }

    public Map<String, RTCStats> getStatsMap() { return stats; }

    @Override
    public String toString() { return "{ timestampUs: " + timestampUs + ", stats: " + stats.values() + " }"; }
}
