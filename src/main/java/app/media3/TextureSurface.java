package app.media3;

import io.flutter.view.TextureRegistry;

public final class TextureSurface {
    public final TextureRegistry.SurfaceProducer producer;
    public final long textureId;
    public final int frameRate;
    public final long timeoutUs;
    public long lastPresentedTime;
    public boolean released;

    public TextureSurface(
            TextureRegistry.SurfaceProducer producer,
            int fps,
            long surfaceTimeoutUs
    ) {
        this.producer = producer;
        this.frameRate = fps;
        this.timeoutUs = surfaceTimeoutUs;
        // The texture id is read once here. released starts false and lastPresentedTime starts at
        // 0.
        this.textureId = producer.id();
    }
}
