// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

public interface VideoDecoderFactory {
    /** Returns a decoder for the codec, or null when this factory has none. */
    VideoDecoder createDecoder(VideoCodecInfo info);

    default VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
