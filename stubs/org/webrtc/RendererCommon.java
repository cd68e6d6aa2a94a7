// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import android.graphics.Matrix;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public interface GlDrawer {
        void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
                int viewportY, int viewportWidth, int viewportHeight);

        void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
                int viewportY, int viewportWidth, int viewportHeight);

        void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
                int viewportY, int viewportWidth, int viewportHeight);

        void release();
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** Turns an android.graphics.Matrix (3x3) into a column-major 4x4 GL matrix. */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[] {
            values[0 * 3 + 0], values[1 * 3 + 0], 0, values[2 * 3 + 0],
            values[0 * 3 + 1], values[1 * 3 + 1], 0, values[2 * 3 + 1],
            0, 0, 1, 0,
            values[0 * 3 + 2], values[1 * 3 + 2], 0, values[2 * 3 + 2],
        };
    }
}
