// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import java.util.ArrayList;
import java.util.List;

/** Lists the codecs the device decodes in hardware (from MediaCodecList). */
public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
    private static final String[][] TYPES = {
        {"VP8", "video/x-vnd.on2.vp8"}, {"VP9", "video/x-vnd.on2.vp9"}, {"AV1", "video/av01"}, {"H264", "video/avc"}
    };

    private final EglBase.Context sharedContext;

    public HardwareVideoDecoderFactory(EglBase.Context sharedContext) { this.sharedContext = sharedContext; }

    /**
     * This always returns null, while the library returns a MediaCodec-backed decoder for a codec
     * it supports.
     */
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) { return null; }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        for (String[] type : TYPES) {
            if (hasHardwareDecoder(type[1])) {
                if (type[0].equals("H264")) {
                    codecs.add(UUH264CodecInfo.constrainedHigh());
                    codecs.add(UUH264CodecInfo.constrainedBaseline());
                } else {
                    codecs.add(new VideoCodecInfo(type[0], new java.util.HashMap<>()));
                }
            }
        }
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    static boolean hasHardwareDecoder(String mimeType) {
        MediaCodecInfo[] infos;
        try {
            infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        } catch (RuntimeException e) {
            return false;
        }
        for (MediaCodecInfo info : infos) {
            if (info == null || info.isEncoder()) continue;
            if (Build.VERSION.SDK_INT >= 29 && !info.isHardwareAccelerated()) continue;
            for (String supported : info.getSupportedTypes()) {
                if (supported.equalsIgnoreCase(mimeType)) return true;
            }
        }
        return false;
    }
}
