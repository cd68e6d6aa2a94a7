// Stand-in for the Flutter embedding's FlutterRenderer (io.flutter.embedding.engine.renderer), not served by any registry.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.annotation.NonNull;

import io.flutter.view.TextureRegistry;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine's texture registry. Each texture is a detached SurfaceTexture with the next id,
 * counting from 0; a surface producer wraps one and shares its id.
 */
public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextTextureId = new AtomicLong(0L);

    @Override
    @NonNull
    public SurfaceTextureEntry createSurfaceTexture() {
        return new TextureEntry(nextTextureId.getAndIncrement(), new SurfaceTexture(false));
    }

    /** The lifecycle makes no difference here: the SurfaceTexture-backed surface is never reset. */
    @Override
    @NonNull
    public SurfaceProducer createSurfaceProducer(@NonNull SurfaceLifecycle lifecycle) {
        return new TextureSurfaceProducer(createSurfaceTexture());
    }

    private static final class TextureEntry implements SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;
        private boolean released;

        TextureEntry(long id, SurfaceTexture surfaceTexture) {
            this.id = id;
            this.surfaceTexture = surfaceTexture;
        }

        @Override
        @NonNull
        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public void release() {
            if (released) {
                return;
            }
            released = true;
            surfaceTexture.release();
        }
    }

    private static final class TextureSurfaceProducer implements SurfaceProducer {
        private final SurfaceTextureEntry texture;
        private Surface surface;

        TextureSurfaceProducer(SurfaceTextureEntry texture) {
            this.texture = texture;
        }

        @Override
        public long id() {
            return texture.id();
        }

        @Override
        public void setSize(int width, int height) {
            texture.surfaceTexture().setDefaultBufferSize(width, height);
        }

        /** The same Surface on every call until release. */
        @Override
        public Surface getSurface() {
            if (surface == null) {
                surface = new Surface(texture.surfaceTexture());
            }
            return surface;
        }

        @Override
        public boolean handlesCropAndRotation() {
            return true;
        }

        @Override
        public void release() {
            if (surface != null) {
                surface.release();
                surface = null;
            }
            texture.release();
        }
    }
}
