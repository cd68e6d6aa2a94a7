// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.HashMap;

/** The software (libvpx) decoders: VP8 and VP9. No native decoder exists here, so none is created. */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    public SoftwareVideoDecoderFactory() {}

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) { return null; }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {
            new VideoCodecInfo("VP8", new HashMap<>()),
            new VideoCodecInfo("VP9", new HashMap<>()),
        };
    }
}
