package app.rtc3;

import java.nio.ByteBuffer;

/**
 * A reference-counted I420 frame in CPU memory: three planes with their strides. The plane buffers
 * returned are views, so reading them does not move the frame's own positions.
 */
public interface RefCountedI420Buffer extends RefCountedVideoFrame {
    ByteBuffer getDataY();
    ByteBuffer getDataU();
    ByteBuffer getDataV();
    int getStrideY();
    int getStrideU();
    int getStrideV();
}
