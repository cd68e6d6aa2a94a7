// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Software VP8, VP9, AV1 and H264 encoding; High profile H264 only when asked for. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final EglBase.Context eglContext;
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        codecs.add(new VideoCodecInfo("VP8", new HashMap<>()));
        codecs.add(new VideoCodecInfo("VP9", new HashMap<>()));
        codecs.add(new VideoCodecInfo("AV1", new HashMap<>()));
        if (enableH264HighProfile) codecs.add(UUH264CodecInfo.constrainedHigh());
        codecs.add(UUH264CodecInfo.constrainedBaseline());
        return codecs.toArray(new VideoCodecInfo[0]);
    }
}
