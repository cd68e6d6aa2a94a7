// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * A peer connection without a native core: it keeps its transceivers, descriptions and signaling
 * state, writes plain SDP for its transceivers and reports through the observer on the factory's
 * signaling thread. It opens no network transport: once an offer and its answer are applied and the
 * remote side has given a candidate, the connectivity checks count as passed and it reports
 * CONNECTED.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {}

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onRemoveTrack(RtpReceiver receiver) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) { return new Builder(Collections.singletonList(uri)); }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        @Override
        public String toString() { return urls + " [" + username + ":" + password + "]"; }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public boolean enableCpuOveruseDetection = true;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private final ExecutorService signalingThread;
    private final RTCConfiguration configuration;
    private final PeerConnectionFactory factory;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private final String sessionId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
    private final String iceUfrag = UUID.randomUUID().toString().replace("-", "").substring(0, 4);
    private final String icePwd = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    private int sessionVersion = 1;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer,
            ExecutorService signalingThread) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    public SessionDescription getLocalDescription() { return localDescription; }

    public SessionDescription getRemoteDescription() { return remoteDescription; }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            if (constraints != null) {
                addReceiversFor(constraints, "OfferToReceiveAudio", MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
                addReceiversFor(constraints, "OfferToReceiveVideo", MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            }
            int next = 0;
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.getMid() != null) next = Math.max(next, parseMid(transceiver.getMid()) + 1);
            }
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.getMid() == null && !transceiver.isStopped()) transceiver.setMid(String.valueOf(next++));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp(transceivers, null)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER || remoteDescription == null) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer (state " + signalingState + ").");
                return;
            }
            List<RtpTransceiver> answered = new ArrayList<>();
            Map<String, String> remoteDirections = new HashMap<>();
            for (SdpSection section : SdpSection.parse(remoteDescription.description)) {
                RtpTransceiver transceiver = findByMid(section.mid);
                // Only remote sections that match a transceiver are answered, so a section of a
                // type the parser does not know, such as application, is left out. The library
                // answers every offered m-section and rejects the ones it cannot use.
                if (transceiver != null) {
                    answered.add(transceiver);
                    remoteDirections.put(section.mid, section.direction);
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeSdp(answered, remoteDirections)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            SignalingState next = nextState(sdp.type, true);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            connectIfReady();
            // No network interfaces are used, so gathering ends at once with no candidates.
            if (iceGatheringState == IceGatheringState.NEW) {
                iceGatheringState = IceGatheringState.GATHERING;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                iceGatheringState = IceGatheringState.COMPLETE;
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            SignalingState next = nextState(sdp.type, false);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            // Only m= lines, a=mid and direction lines are read, so any text with an m= line is
            // accepted. The library parses the whole description and fails on malformed SDP.
            List<SdpSection> sections = SdpSection.parse(sdp.description);
            if (sections.isEmpty() && sdp.type != SessionDescription.Type.ROLLBACK) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: no media sections");
                return;
            }
            remoteDescription = sdp;
            changeSignalingState(next);
            for (SdpSection section : sections) {
                if (section.mediaType == null) continue;
                RtpTransceiver transceiver = findByMid(section.mid);
                if (transceiver == null && sdp.type == SessionDescription.Type.OFFER) {
                    transceiver = unassociated(section.mediaType);
                    if (transceiver == null) {
                        transceiver = newTransceiver(section.mediaType, null,
                                new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                    }
                    transceiver.setMid(section.mid);
                }
                // onAddTrack and onTrack fire each time a description with a sending section is
                // set, including repeat offers. The library fires them only when the receive
                // direction is newly taken up.
                if (transceiver != null && section.sends() && receives(transceiver.getDirection())) {
                    final RtpTransceiver tracked = transceiver;
                    // The stream id is the section's mid, not the stream id from a=msid, which is
                    // what the library uses for the streams it reports.
                    observer.onAddTrack(tracked.getReceiver(), new MediaStream[] {new MediaStream(section.mid)});
                    observer.onTrack(tracked);
                }
            }
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    /** Without a transport there is nothing to restart; the app is asked to renegotiate. */
    public void restartIce() { signalingThread.execute(observer::onRenegotiationNeeded); }

    /** Keeps the candidate for the remote description; false when there is none yet. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false;
        // The candidate is stored without being parsed. The library parses it and returns false
        // for one it cannot read.
        remoteCandidates.add(candidate);
        signalingThread.execute(this::connectIfReady);
        return true;
    }

    /** Negotiated (stable, both descriptions) with a remote candidate: checking, then connected. */
    private void connectIfReady() {
        if (connectionState != PeerConnectionState.NEW || signalingState != SignalingState.STABLE
                || localDescription == null || remoteDescription == null || remoteCandidates.isEmpty()) {
            return;
        }
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        connectionState = PeerConnectionState.CONNECTING;
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        iceConnectionState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        connectionState = PeerConnectionState.CONNECTED;
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        if (track == null) throw new NullPointerException("No MediaStreamTrack specified for addTransceiver.");
        MediaStreamTrack.MediaType type = track instanceof AudioTrack
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        return newTransceiver(type, track, init == null ? new RtpTransceiver.RtpTransceiverInit() : init);
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        if (mediaType == null) throw new NullPointerException("No MediaType specified for addTransceiver.");
        return newTransceiver(mediaType, null, init == null ? new RtpTransceiver.RtpTransceiverInit() : init);
    }

    /** Reports the peer connection and one entry per transceiver (no transport counters). */
    public void getStats(RTCStatsCollectorCallback callback) {
        signalingThread.execute(() -> {
            long nowUs = System.nanoTime() / 1000L;
            Map<String, RTCStats> stats = new HashMap<>();
            Map<String, Object> pcMembers = new HashMap<>();
            pcMembers.put("dataChannelsOpened", 0L);
            pcMembers.put("dataChannelsClosed", 0L);
            stats.put("P", new RTCStats(nowUs, "peer-connection", "P", pcMembers));
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.getMid() == null) continue;
                Map<String, Object> members = new HashMap<>();
                members.put("mid", transceiver.getMid());
                members.put("kind", transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video");
                String id = "T" + transceiver.getMid();
                stats.put(id, new RTCStats(nowUs, "media-source", id, members));
            }
            callback.onStatsDelivered(new RTCStatsReport(nowUs, stats));
        });
    }

    public SignalingState signalingState() { return signalingState; }

    public IceConnectionState iceConnectionState() { return iceConnectionState; }

    public PeerConnectionState connectionState() { return connectionState; }

    public IceGatheringState iceGatheringState() { return iceGatheringState; }

    public void close() {
        if (signalingState == SignalingState.CLOSED) return;
        for (RtpTransceiver transceiver : transceivers) transceiver.stop();
        iceConnectionState = IceConnectionState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
        changeSignalingState(SignalingState.CLOSED);
    }

    public void dispose() {
        close();
        for (RtpTransceiver transceiver : transceivers) transceiver.dispose();
        transceivers.clear();
    }

    private void changeSignalingState(SignalingState next) {
        if (next == signalingState) return;
        signalingState = next;
        observer.onSignalingChange(next);
    }

    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        SignalingState state = signalingState;
        switch (type) {
            case OFFER:
                if (state == SignalingState.STABLE || state == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER)) {
                    return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
                }
                return null;
            case PRANSWER:
                if (state == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
                    return local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
                }
                return null;
            case ANSWER:
                if (state == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)
                        || state == (local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER)) {
                    return SignalingState.STABLE;
                }
                return null;
            default:
                return state == SignalingState.CLOSED ? null : SignalingState.STABLE;
        }
    }

    private RtpTransceiver newTransceiver(MediaStreamTrack.MediaType type, MediaStreamTrack track,
            RtpTransceiver.RtpTransceiverInit init) {
        if (signalingState == SignalingState.CLOSED) throw new IllegalStateException("PeerConnection is closed.");
        MediaStreamTrack remote = type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? new AudioTrack(UUID.randomUUID().toString(), null)
                : new VideoTrack(UUID.randomUUID().toString(), null);
        RtpTransceiver transceiver = new RtpTransceiver(type, track, init, remote);
        transceivers.add(transceiver);
        return transceiver;
    }

    private void addReceiversFor(MediaConstraints constraints, String key, MediaStreamTrack.MediaType type) {
        boolean wanted = false;
        // Only the mandatory list is searched, so an OfferToReceive entry under optional is
        // ignored. The library looks in the optional list as well. When a key repeats, the last
        // entry wins.
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) wanted = "true".equals(pair.getValue());
        }
        if (!wanted) return;
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMediaType() == type && receives(transceiver.getDirection())) return;
        }
        newTransceiver(type, null, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
    }

    private RtpTransceiver findByMid(String mid) {
        if (mid == null) return null;
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.getMid())) return transceiver;
        }
        return null;
    }

    private RtpTransceiver unassociated(MediaStreamTrack.MediaType type) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMid() == null && transceiver.getMediaType() == type && !transceiver.isStopped()) return transceiver;
        }
        return null;
    }

    private static boolean receives(RtpTransceiver.RtpTransceiverDirection direction) {
        return direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                || direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
    }

    private static int parseMid(String mid) {
        try {
            return Integer.parseInt(mid);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Writes one m-section per transceiver; an answer mirrors the remote direction. */
    private synchronized String writeSdp(List<RtpTransceiver> sections, Map<String, String> remoteDirections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (RtpTransceiver transceiver : sections) bundle.append(' ').append(transceiver.getMid());
        sdp.append(bundle).append("\r\n");
        sdp.append("a=msid-semantic: WMS\r\n");
        for (RtpTransceiver transceiver : sections) {
            boolean audio = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            List<RtpCapabilities.CodecCapability> codecs = transceiver.getCodecPreferences();
            if (codecs.isEmpty()) codecs = factory.getRtpReceiverCapabilities(transceiver.getMediaType()).codecs;
            StringBuilder mLine = new StringBuilder(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF" : "m=video 9 UDP/TLS/RTP/SAVPF");
            for (RtpCapabilities.CodecCapability codec : codecs) mLine.append(' ').append(codec.preferredPayloadType);
            sdp.append(mLine).append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
            // No a=fingerprint line or candidate lines are written. The library's descriptions
            // carry the DTLS fingerprint that goes with this setup attribute.
            sdp.append(remoteDirections == null ? "a=setup:actpass\r\n" : "a=setup:active\r\n");
            sdp.append("a=mid:").append(transceiver.getMid()).append("\r\n");
            sdp.append("a=").append(direction(transceiver, remoteDirections)).append("\r\n");
            MediaStreamTrack track = transceiver.getSender().track();
            if (track != null && !track.isDisposed()) {
                List<String> streams = transceiver.getSender().getStreams();
                sdp.append("a=msid:").append(streams.isEmpty() ? "-" : streams.get(0)).append(' ').append(track.id()).append("\r\n");
            }
            sdp.append("a=rtcp-mux\r\n");
            for (RtpCapabilities.CodecCapability codec : codecs) {
                sdp.append("a=rtpmap:").append(codec.preferredPayloadType).append(' ').append(codec.name)
                        .append('/').append(codec.clockRate);
                if (codec.numChannels != null && codec.numChannels > 1) sdp.append('/').append(codec.numChannels);
                sdp.append("\r\n");
                if (codec.parameters != null && !codec.parameters.isEmpty()) {
                    StringBuilder fmtp = new StringBuilder();
                    for (Map.Entry<String, String> entry : codec.parameters.entrySet()) {
                        if (fmtp.length() > 0) fmtp.append(';');
                        fmtp.append(entry.getKey()).append('=').append(entry.getValue());
                    }
                    sdp.append("a=fmtp:").append(codec.preferredPayloadType).append(' ').append(fmtp).append("\r\n");
                }
            }
        }
        return sdp.toString();
    }

    private static String direction(RtpTransceiver transceiver, Map<String, String> remoteDirections) {
        String own = transceiver.getDirection().sdp;
        if (remoteDirections == null) return own;
        String remote = remoteDirections.get(transceiver.getMid());
        boolean weSend = own.equals("sendrecv") || own.equals("sendonly");
        boolean weReceive = own.equals("sendrecv") || own.equals("recvonly");
        boolean theySend = remote == null || remote.equals("sendrecv") || remote.equals("sendonly");
        boolean theyReceive = remote == null || remote.equals("sendrecv") || remote.equals("recvonly");
        boolean send = weSend && theyReceive;
        boolean receive = weReceive && theySend;
        return send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
    }

    /** The parts of one remote m-section this stand-in needs. */
    private static final class SdpSection {
        MediaStreamTrack.MediaType mediaType;
        String mid;
        String direction = "sendrecv";

        boolean sends() { return direction.equals("sendrecv") || direction.equals("sendonly"); }

        static List<SdpSection> parse(String sdp) {
            List<SdpSection> sections = new ArrayList<>();
            if (sdp == null) return sections;
            SdpSection current = null;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    current = new SdpSection();
                    current.mid = String.valueOf(sections.size());
                    if (line.startsWith("m=audio")) current.mediaType = MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                    else if (line.startsWith("m=video")) current.mediaType = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
                    sections.add(current);
                } else if (current != null && line.startsWith("a=mid:")) {
                    current.mid = line.substring(6).trim();
                } else if (current != null && (line.equals("a=sendrecv") || line.equals("a=sendonly")
                        || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                    current.direction = line.substring(2);
                }
            }
            return sections;
        }
    }
}
