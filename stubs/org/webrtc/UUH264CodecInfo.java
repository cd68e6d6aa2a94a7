// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

/** H264 codec descriptions of the fork for the two profiles it offers. */
public final class UUH264CodecInfo {
    private UUH264CodecInfo() {}

    private static VideoCodecInfo h264(String profileLevelId) {
        Map<String, String> params = new HashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", profileLevelId);
        return new VideoCodecInfo("H264", params);
    }

    /** Constrained Baseline profile, level 3.1. */
    public static VideoCodecInfo constrainedBaseline() { return h264("42e01f"); }

    /** Constrained High profile, level 3.1. */
    public static VideoCodecInfo constrainedHigh() { return h264("640c1f"); }
}
