// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Send parameters of a sender: one transaction id, encodings and degradation preference. */
public class RtpParameters {
    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static class Encoding {
        public String rid;
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Integer maxFramerate;
        public Double scaleResolutionDownBy;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }

        Encoding copy() {
            Encoding copy = new Encoding(rid, active, scaleResolutionDownBy);
            copy.maxBitrateBps = maxBitrateBps;
            copy.minBitrateBps = minBitrateBps;
            copy.maxFramerate = maxFramerate;
            return copy;
        }
    }

    public final String transactionId;
    public DegradationPreference degradationPreference;
    /**
     * The public RtpParameters also carries codecs, header extensions and RTCP settings; this stub
     * keeps only the transaction id, the degradation preference and the encodings.
     */
    public final List<Encoding> encodings;

    RtpParameters(String transactionId, DegradationPreference degradationPreference, List<Encoding> encodings) {
        this.transactionId = transactionId;
        this.degradationPreference = degradationPreference;
        this.encodings = encodings;
    }

    static List<Encoding> copyOf(List<Encoding> encodings) {
        List<Encoding> copy = new ArrayList<>();
        for (Encoding encoding : encodings) copy.add(encoding.copy());
        return copy;
    }
}
