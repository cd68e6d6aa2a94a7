package app.media3;

import android.media.MediaMetadataRetriever;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/**
 * Extracts one JPEG frame from the first retriever in the list with
 * MediaResources.extractFrameJpeg. It uses the given time, width, height and quality. The bytes
 * are posted to MediaResources.mainHandler in a BytesResultPoster with kind 1, so the Flutter
 * result is answered from that handler's thread.
 */
public final class MetadataBytesTask implements Runnable {
    public final Object retrievers;
    public final Double timeSec;
    public final Integer width;
    public final Integer height;
    public final int quality;
    public final MethodChannel.Result result;

    public MetadataBytesTask(
            List retrievers,
            Double timeSec,
            Integer width,
            Integer height,
            int quality,
            MethodChannel.Result result
    ) {
        this.retrievers = retrievers;
        this.timeSec = timeSec;
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.result = result;
    }

    @Override
    public final void run() {
        List list = (List) retrievers;
        Double t = timeSec;
        Integer w = width;
        Integer h = height;
        int q = quality;
        // Always the first retriever. An empty list throws IndexOutOfBoundsException before
        // anything is posted.
        MediaMetadataRetriever retriever = (MediaMetadataRetriever) list.get(0);
        byte[] result2 = MediaResources.extractFrameJpeg(retriever, t, w, h, q);
        MediaResources.mainHandler.post(new BytesResultPoster(this.result, result2, 1));
    }
}
