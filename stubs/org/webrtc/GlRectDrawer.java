// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** Draws textures into the viewport; without GL a draw only checks that the drawer is alive. */
public class GlRectDrawer implements RendererCommon.GlDrawer {
    private volatile boolean released;

    private void checkAlive() {
        if (released) throw new IllegalStateException("GlRectDrawer has been released");
    }

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
            int viewportY, int viewportWidth, int viewportHeight) {
        checkAlive();
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
            int viewportY, int viewportWidth, int viewportHeight) {
        checkAlive();
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
            int viewportY, int viewportWidth, int viewportHeight) {
        checkAlive();
    }

    @Override
    public void release() { released = true; }
}
