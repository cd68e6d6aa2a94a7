// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.List;
import java.util.Map;

/** The codecs an endpoint can send or receive. */
public class RtpCapabilities {
    public static class CodecCapability {
        public int preferredPayloadType;
        public String name;
        public MediaStreamTrack.MediaType kind;
        public Integer clockRate;
        public Integer numChannels;
        public Map<String, String> parameters;
        public String mimeType;

        public CodecCapability() {}

        CodecCapability(int payloadType, String name, MediaStreamTrack.MediaType kind, int clockRate,
                Integer numChannels, Map<String, String> parameters) {
            this.preferredPayloadType = payloadType;
            this.name = name;
            this.kind = kind;
            this.clockRate = clockRate;
            this.numChannels = numChannels;
            this.parameters = parameters;
            this.mimeType = (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio/" : "video/") + name;
        }
    }

    public List<CodecCapability> codecs;

    RtpCapabilities(List<CodecCapability> codecs) { this.codecs = codecs; }
}
