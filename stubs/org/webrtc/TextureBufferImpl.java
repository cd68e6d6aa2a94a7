// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import android.graphics.Matrix;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A GL texture frame with its transform matrix, reference counted. Reading it back to I420 needs GL,
 * which the stand-in does not have, so toI420 fails and callers take their non-texture path.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
            Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.releaseCallback = releaseCallback;
    }

    @Override
    public Type getType() { return type; }

    @Override
    public int getTextureId() { return id; }

    @Override
    public Matrix getTransformMatrix() { return transformMatrix; }

    @Override
    public int getWidth() { return width; }

    @Override
    public int getHeight() { return height; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        throw new UnsupportedOperationException("Texture to I420 conversion needs a GL context");
    }

    @Override
    public void retain() { refCount.incrementAndGet(); }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }
}
