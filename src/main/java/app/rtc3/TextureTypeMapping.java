/*
 * Maps VideoFrame texture buffer type ordinals to switch case numbers: OES to 1, RGB to 2, any
 * other type to 0. A constant missing from the loaded library leaves its entry at 0.
 */
package app.rtc3;

import org.webrtc.VideoFrame;

/**
 * VideoFrame.TextureBuffer.Type 的 switch 映射表
 */
public abstract class TextureTypeMapping {

    public static final int[] $SwitchMap$org$webrtc$VideoFrame$TextureBuffer$Type;

    static {
        int[] mapping = new int[VideoFrame.TextureBuffer.Type.values().length];
        try {
            mapping[VideoFrame.TextureBuffer.Type.OES.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[VideoFrame.TextureBuffer.Type.RGB.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$org$webrtc$VideoFrame$TextureBuffer$Type = mapping;
    }
}
