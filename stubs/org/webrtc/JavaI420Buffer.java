// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** An I420 buffer held in Java ByteBuffers, reference counted; the release callback runs at zero. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
            int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    private static void checkCapacity(ByteBuffer data, int width, int height, int stride) {
        final int minCapacity = stride * (height - 1) + width;
        if (data.capacity() < minCapacity) {
            throw new IllegalArgumentException(
                    "Buffer must be at least " + minCapacity + " bytes, but was " + data.capacity());
        }
    }

    /** Wraps existing planes; the callback runs when the last reference is released. */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY,
            ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        if (dataY == null || dataU == null || dataV == null) {
            throw new IllegalArgumentException("Data buffers cannot be null.");
        }
        if (!dataY.isDirect() || !dataU.isDirect() || !dataV.isDirect()) {
            throw new IllegalArgumentException("Data buffers must be direct byte buffers.");
        }
        dataY = dataY.slice();
        dataU = dataU.slice();
        dataV = dataV.slice();
        final int chromaWidth = (width + 1) / 2;
        final int chromaHeight = (height + 1) / 2;
        checkCapacity(dataY, width, height, strideY);
        checkCapacity(dataU, chromaWidth, chromaHeight, strideU);
        checkCapacity(dataV, chromaWidth, chromaHeight, strideV);
        return new JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback);
    }

    /** Allocates a buffer with tightly packed planes. */
    public static JavaI420Buffer allocate(int width, int height) {
        final int chromaHeight = (height + 1) / 2;
        final int strideUV = (width + 1) / 2;
        final int yPos = 0;
        final int uPos = yPos + width * height;
        final int vPos = uPos + strideUV * chromaHeight;
        // The planes come from allocateDirect with no release callback. The library allocates them
        // natively and frees them when the count reaches zero.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(width * height + 2 * strideUV * chromaHeight);
        buffer.position(yPos);
        buffer.limit(uPos);
        final ByteBuffer dataY = buffer.slice();
        buffer.position(uPos);
        buffer.limit(vPos);
        final ByteBuffer dataU = buffer.slice();
        buffer.position(vPos);
        buffer.limit(vPos + strideUV * chromaHeight);
        final ByteBuffer dataV = buffer.slice();
        return new JavaI420Buffer(width, height, dataY, width, dataU, strideUV, dataV, strideUV, null);
    }

    @Override
    public int getWidth() { return width; }

    @Override
    public int getHeight() { return height; }

    @Override
    public ByteBuffer getDataY() { return dataY.slice(); }

    @Override
    public ByteBuffer getDataU() { return dataU.slice(); }

    @Override
    public ByteBuffer getDataV() { return dataV.slice(); }

    @Override
    public int getStrideY() { return strideY; }

    @Override
    public int getStrideU() { return strideU; }

    @Override
    public int getStrideV() { return strideV; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        if (refCount.getAndIncrement() <= 0) {
            refCount.decrementAndGet();
            throw new IllegalStateException("retain() called on an object with refcount < 1");
        }
    }

    @Override
    public void release() {
        final int left = refCount.decrementAndGet();
        if (left < 0) throw new IllegalStateException("release() called on an object with refcount < 1");
        if (left == 0 && releaseCallback != null) releaseCallback.run();
    }
}
