// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/** Software VP8, VP9 and AV1 decoding, plus whatever the hardware decodes. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final HardwareVideoDecoderFactory hardware;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        hardware = new HardwareVideoDecoderFactory(eglContext);
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) { return null; }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        Set<VideoCodecInfo> codecs = new LinkedHashSet<>();
        codecs.add(new VideoCodecInfo("VP8", new HashMap<>()));
        codecs.add(new VideoCodecInfo("VP9", new HashMap<>()));
        codecs.add(new VideoCodecInfo("AV1", new HashMap<>()));
        for (VideoCodecInfo codec : hardware.getSupportedCodecs()) codecs.add(codec);
        return codecs.toArray(new VideoCodecInfo[0]);
    }
}
