// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The sending half of a transceiver: its track, stream ids and send parameters. */
public class RtpSender {
    private final String id = UUID.randomUUID().toString();
    private volatile MediaStreamTrack track;
    private List<String> streams;
    private RtpParameters.DegradationPreference degradationPreference;
    private List<RtpParameters.Encoding> encodings;
    private String transactionId;

    RtpSender(MediaStreamTrack track, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
        this.track = track;
        this.streams = new ArrayList<>(streamIds);
        this.encodings = sendEncodings.isEmpty()
                ? new ArrayList<>(Collections.singletonList(new RtpParameters.Encoding(null, true, null)))
                : RtpParameters.copyOf(sendEncodings);
        this.degradationPreference = track instanceof VideoTrack ? RtpParameters.DegradationPreference.BALANCED : null;
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() { return track; }

    public synchronized List<String> getStreams() { return new ArrayList<>(streams); }

    /** Returns a copy of the parameters under a new transaction id. */
    public synchronized RtpParameters getParameters() {
        transactionId = UUID.randomUUID().toString();
        return new RtpParameters(transactionId, degradationPreference, RtpParameters.copyOf(encodings));
    }

    /** Applies parameters read by the latest getParameters; others are refused. */
    public synchronized boolean setParameters(RtpParameters parameters) {
        if (transactionId == null || !transactionId.equals(parameters.transactionId)) return false;
        if (parameters.encodings.size() != encodings.size()) return false;
        encodings = RtpParameters.copyOf(parameters.encodings);
        degradationPreference = parameters.degradationPreference;
        transactionId = null;
        return true;
    }

    public String id() { return id; }

    public void dispose() { track = null; }
}
