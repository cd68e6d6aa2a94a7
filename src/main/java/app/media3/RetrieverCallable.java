package app.media3;

import android.media.MediaMetadataRetriever;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Returns the JPEG bytes of the frame at timeSec from one retriever, for use wherever a Callable
 * is submitted. The retriever is chosen by index modulo the list size, so many callables can share
 * a few retrievers.
 */
public final class RetrieverCallable implements Callable {
    public final Object retrievers;
    public final int index;
    public final double timeSec;
    public final Integer width;
    public final Integer height;
    public final int quality;

    public RetrieverCallable(
            List retrievers,
            int index,
            double timeSec,
            Integer width,
            Integer height,
            int quality
    ) {
        this.retrievers = retrievers; // List<MediaMetadataRetriever>
        this.index = index;
        this.timeSec = timeSec;
        this.width = width;
        this.height = height;
        this.quality = quality;
    }

    @Override
    public final Object call() {
        List list = (List) retrievers;
        // Example: index 7 with three retrievers picks retriever 1.
        MediaMetadataRetriever retriever = (MediaMetadataRetriever) list.get(index % list.size());
        // A null width or height throws NullPointerException here when unboxed.
        int w = width;
        int h = height;
        byte[] data = MediaResources.extractFrameJpeg(
                retriever, timeSec, w, h, quality
        );
        return data;
    }
}
