// Stand-in for the Flutter embedding's TextureRegistry (io.flutter.view), not served by any registry.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.annotation.NonNull;

/** Creates textures the Dart side can show, each with its own id. */
public interface TextureRegistry {

    @NonNull
    default SurfaceProducer createSurfaceProducer() {
        return createSurfaceProducer(SurfaceLifecycle.manual);
    }

    @NonNull
    SurfaceProducer createSurfaceProducer(@NonNull SurfaceLifecycle lifecycle);

    @NonNull
    SurfaceTextureEntry createSurfaceTexture();

    /** When a producer's surface is recreated; manual leaves it to the producer's owner. */
    enum SurfaceLifecycle {
        manual
    }

    interface SurfaceTextureEntry {
        @NonNull
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }

    interface SurfaceProducer {
        long id();

        /** Sets the size of the buffers drawn through getSurface. */
        void setSize(int width, int height);

        Surface getSurface();

        /** True when the consumer applies crop and rotation itself. */
        boolean handlesCropAndRotation();

        void release();
    }
}
