/*
 * Runs one thumbnail request on a worker thread and replies through ThumbnailHelper's main
 * handler. It builds a media URI from the type and id, loads a bitmap at the requested size, and
 * compresses it with the given format and quality. The bytes are posted in a BytesResultPoster. A
 * missing URI, a null bitmap and a thrown error each take their own posting path instead.
 */
package app.media3;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

/**
 * Generates a single thumbnail off the main thread, then posts the encoded
 * bytes, or a failure reply, back to the main thread.
 */
public final class ThumbnailTask implements Runnable {
    public final String mediaId;
    public final int mediaType;
    public final Context context;
    public final int width;
    public final int height;
    public final String format;
    public final int quality;
    public final MethodChannel.Result result;

    public ThumbnailTask(String mediaId, int mediaType, Context context,
                         int width, int height, String format, int quality,
                         MethodChannel.Result result) {
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.context = context;
        this.width = width;
        this.height = height;
        this.format = format;
        this.quality = quality;
        this.result = result;
    }

    @Override
    public void run() {
        // Fetched before the try so the catch block can still post through it.
        Handler main = ThumbnailHelper.mainHandler;
        try {
            Uri uri = ThumbnailHelper.buildMediaUri(mediaType, mediaId);
            if (uri == null) {
                main.post(new com.antonkarpenko.ffmpegkit.a_2(4, result));
                return;
            }
            Bitmap bitmap = ThumbnailHelper.loadThumbnail2(context, uri, width, height);
            if (bitmap != null) {
                // The finally recycles the bitmap even if compression throws, freeing its pixels
                // before the catch below posts.
                try {
                    byte[] bytes = ThumbnailHelper.compressToBytes(format, bitmap, quality);
                    main.post(new BytesResultPoster(result, bytes, 0));
                } finally {
                    bitmap.recycle();
                }
                return;
            }
            main.post(new com.antonkarpenko.ffmpegkit.a_2(5, result));
        } catch (Throwable e) {
            // Any failure is reported to the caller instead of crashing the worker thread.
            main.post(new com.antonkarpenko.ffmpegkit.a_2(6, result));
        }
    }
}
