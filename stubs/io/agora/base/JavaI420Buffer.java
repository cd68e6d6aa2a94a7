// Stand-in for Agora's JavaI420Buffer (io.agora.base), whose SDK's native core cannot load on the JVM.
package io.agora.base;

import java.nio.ByteBuffer;

/** An I420 buffer on the Java heap: a full-size Y plane and half-size (rounded up) U and V planes. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private int refCount = 1;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
            int strideU, ByteBuffer dataV, int strideV) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        return new JavaI420Buffer(width, height,
                ByteBuffer.allocateDirect(width * height), width,
                ByteBuffer.allocateDirect(strideUV * chromaHeight), strideUV,
                ByteBuffer.allocateDirect(strideUV * chromaHeight), strideUV);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    public synchronized void retain() {
        if (refCount <= 0) throw new IllegalStateException("buffer already released");
        refCount++;
    }

    @Override
    public synchronized void release() {
        if (refCount <= 0) throw new IllegalStateException("buffer already released");
        // Reaching a count of zero frees nothing here, while the library's buffer runs its release
        // callback at zero, which for an allocated buffer frees the plane memory.
        refCount--;
    }
}
