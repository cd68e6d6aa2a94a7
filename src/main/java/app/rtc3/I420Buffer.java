/*
 * Reference-counted I420 frame: three plane buffers with their strides and dimensions, plus an
 * optional callback run when the last reference is dropped. The count starts at 1 for the creator;
 * retain adds a holder, release removes one, and the callback runs on the release that brings the
 * count to 0. Plane getters hand out slices, so callers get their own position and limit over the
 * same bytes.
 */
package app.rtc3;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class I420Buffer implements RefCountedI420Buffer {

    public final int width;
    public final int height;
    public final ByteBuffer dataY;
    public final ByteBuffer dataU;
    public final ByteBuffer dataV;
    public final int strideY;
    public final int strideU;
    public final int strideV;
    public final kotlin.jvm.functions.Function0<?> releaseCallback;
    public final AtomicInteger refCount;

    public I420Buffer(int width, int height, ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV, int strideY, int strideU, int strideV, kotlin.jvm.functions.Function0<?> releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
        this.refCount = new AtomicInteger(1);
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
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void retain() {
        // A result of 1 or less means the count was already 0 or below, so the buffer was fully
        // released and cannot be revived.
        if (refCount.incrementAndGet() <= 1) {
            throw new IllegalStateException("I420Buffer retain after release");
        }
    }

    @Override
    public void release() {
        // Trace: new gives 1, retain 2, release 1, release 0 and runs the callback, and a further
        // release gives -1 and throws.
        int iDecrementAndGet = refCount.decrementAndGet();
        if (iDecrementAndGet < 0) {
            throw new IllegalStateException("I420Buffer released too many times");
        }
        if (iDecrementAndGet == 0) {
            kotlin.jvm.functions.Function0<?> action = this.releaseCallback;
            if (action != null) {
                action.invoke();
            }
        }
    }
}
