package app.media3;

import io.flutter.view.TextureRegistry;

/**
 * One texture of the photo-asset pool: its surface producer, its position in
 * ThumbnailHelper.pendingRequests and the pool generation it was made for. A draw goes ahead only
 * while all three still match (see BackgroundTask).
 */
public final class TextureSurface {
    public final TextureRegistry.SurfaceProducer producer;
    public final long textureId;
    public final int slotIndex;
    public final long generation;
    /** Raised on every acquire, so only the newest request for this texture draws. */
    public long revision;
    public boolean released;

    public TextureSurface(
            TextureRegistry.SurfaceProducer producer,
            int slotIndex,
            long generation
    ) {
        this.producer = producer;
        this.slotIndex = slotIndex;
        this.generation = generation;
        // The texture id is read once here. released starts false and revision starts at 0.
        this.textureId = producer.id();
    }
}
