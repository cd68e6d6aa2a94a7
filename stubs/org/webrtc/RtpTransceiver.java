// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A sender/receiver pair for one media section, with its direction and codec preferences. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive"), STOPPED("inactive");

        final String sdp;

        RtpTransceiverDirection(String sdp) { this.sdp = sdp; }
    }

    public static final class RtpTransceiverInit {
        private final RtpTransceiverDirection direction;
        private final List<String> streamIds;
        private final List<RtpParameters.Encoding> sendEncodings;

        public RtpTransceiverInit() { this(RtpTransceiverDirection.SEND_RECV); }

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this(direction, Collections.emptyList(), Collections.emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this(direction, streamIds, Collections.emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
                List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = new ArrayList<>(streamIds);
            this.sendEncodings = new ArrayList<>(sendEncodings);
        }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private volatile RtpTransceiverDirection direction;
    private volatile String mid;
    private volatile boolean stopped;
    private volatile List<RtpCapabilities.CodecCapability> codecPreferences = Collections.emptyList();

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack track, RtpTransceiverInit init,
            MediaStreamTrack remoteTrack) {
        this.mediaType = mediaType;
        this.direction = init.direction;
        this.sender = new RtpSender(track, init.streamIds, init.sendEncodings);
        this.receiver = new RtpReceiver(remoteTrack);
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

    public String getMid() { return mid; }

    void setMid(String mid) { this.mid = mid; }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }

    public boolean isStopped() { return stopped; }

    public RtpTransceiverDirection getDirection() { return direction; }

    public boolean setDirection(RtpTransceiverDirection direction) {
        if (stopped) return false;
        this.direction = direction;
        return true;
    }

    public void stop() {
        stopped = true;
        direction = RtpTransceiverDirection.STOPPED;
    }

    /** Keeps the codecs (in order) for this section; each must be of the transceiver's kind. */
    public RtcError setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        if (stopped) return RtcError.error("Transceiver is stopped");
        // Only the codec kind is checked here. The native engine also refuses codecs that are
        // missing from the sender and receiver capabilities, which this stub never looks at.
        for (RtpCapabilities.CodecCapability codec : codecs) {
            if (codec.kind != null && codec.kind != mediaType) {
                return RtcError.error("Codec " + codec.name + " does not match the transceiver kind");
            }
        }
        codecPreferences = new ArrayList<>(codecs);
        return RtcError.success();
    }

    List<RtpCapabilities.CodecCapability> getCodecPreferences() { return codecPreferences; }

    public void dispose() {
        sender.dispose();
        receiver.dispose();
    }
}
