// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import android.opengl.GLES20;
import java.util.concurrent.atomic.AtomicInteger;

/** A texture-backed frame buffer of a pixel format and size; ids are handed out without GL. */
public class GlTextureFrameBuffer {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final int pixelFormat;
    private int textureId;
    private int width;
    private int height;

    public GlTextureFrameBuffer(int pixelFormat) {
        switch (pixelFormat) {
            case GLES20.GL_LUMINANCE:
            case GLES20.GL_RGB:
            case GLES20.GL_RGBA:
                this.pixelFormat = pixelFormat;
                break;
            default:
                throw new IllegalArgumentException("Invalid pixel format: " + pixelFormat);
        }
    }

    /** Allocates the texture on first use and resizes it when the size changes. */
    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
        if (width == this.width && height == this.height) return;
        this.width = width;
        this.height = height;
        if (textureId == 0) {
            textureId = nextId.getAndIncrement();
        }
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getTextureId() { return textureId; }

    public void release() {
        textureId = 0;
        width = 0;
        height = 0;
    }
}
