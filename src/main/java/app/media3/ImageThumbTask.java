package app.media3;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads a thumbnail for one media id, trying media type 0 first and type 1 second. The thumbnail
 * is compressed with the given format and quality, and the bytes are stored at results[index].
 * Several tasks share the results array and the pending counter. Each task decrements the counter
 * once it finishes, successfully or not. The task that brings the counter to zero posts the result
 * together with the whole array to ThumbnailHelper.mainHandler.
 */
public final class ImageThumbTask implements Runnable {
    public final Context context;
    public final String path;
    public final int maxWidth;
    public final int maxHeight;
    public final byte[][] results;
    public final int index;
    public final String format;
    public final int quality;
    public final AtomicInteger pending;
    public final MethodChannel.Result result;

    public ImageThumbTask(
            Context context,
            String path,
            int maxWidth,
            int maxHeight,
            byte[][] results,
            int index,
            String format,
            int quality,
            AtomicInteger pending,
            MethodChannel.Result result
    ) {
        this.context = context;
        this.path = path;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.results = results;
        this.index = index;
        this.format = format;
        this.quality = quality;
        this.pending = pending;
        this.result = result;
    }

    @Override
    public final void run() {
        String id = path;
        byte[][] res = results;
        int idx = index;
        String fmt = format;
        int q = quality;
        AtomicInteger p = pending;
        MethodChannel.Result r = result;
        Handler h = ThumbnailHelper.mainHandler;
        try {
            Uri uri = ThumbnailHelper.buildMediaUri(0, id);
            Bitmap thumb = null;
            Context ct = context;
            int mw = maxWidth;
            int mh = maxHeight;
            // falls back to the second media type when the first yields nothing
            if (uri == null || (thumb = ThumbnailHelper.loadThumbnail2(ct, uri, mw, mh)) == null) {
                uri = ThumbnailHelper.buildMediaUri(1, id);
                if (uri != null) {
                    thumb = ThumbnailHelper.loadThumbnail2(ct, uri, mw, mh);
                } else {
                    thumb = null;
                }
            }
            if (thumb != null) {
                try {
                    Bitmap bitmap = thumb;
                    byte[] bytes = ThumbnailHelper.compressToBytes(fmt, bitmap, q);
                    // Only this task's own slot is written, so concurrent tasks never touch the
                    // same index.
                    res[idx] = bytes;
                } finally {
                    // The bitmap is recycled whether compression succeeds or throws.
                    thumb.recycle();
                }
            }
        } catch (Throwable ignored) {
            // a failed item leaves its slot untouched
        }
        // the last finished task replies with all results
        if (p.decrementAndGet() == 0) {
            // Catching Throwable above ensures every task reaches the decrement, so the reply is
            // posted once, by whichever task finishes last.
            h.post(new io.sentry.cache.f_2(18, r, res));
        }
    }
}
