package app.media3;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Size;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Requests thumbnails for a list of media ids in order, without keeping them. Before each id, it
 * stops if ThumbnailHelper.cancelGeneration no longer equals this task's generation. The media
 * type comes from the parallel mediaTypes list. Each load runs with a CancellationSignal
 * registered in the shared ThumbnailHelper.activeSignals, so code holding that list can cancel
 * loads in flight. The returned bitmap is recycled at once.
 */
public final class ThumbnailLoadTask implements Runnable {
    public final List uris;
    public final int generation;
    public final List mediaTypes;
    public final Context context;
    public final int width;
    public final int height;

    public ThumbnailLoadTask(
            List uris,
            int generation,
            List mediaTypes,
            Context context,
            int width,
            int height
    ) {
        this.uris = uris;
        this.generation = generation;
        this.mediaTypes = mediaTypes;
        this.context = context;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        Iterable ids = (Iterable) uris;
        int gen = generation;
        List types = mediaTypes;
        Context ctx = context;
        int w = width;
        int h = height;
        Iterator it = ids.iterator();
        int ii = 0;
        while (it.hasNext()) {
            // The index advances after every id, even one whose URI is null, so ids and media
            // types stay aligned.
            int next = ii + 1;
            String rawId = (String) it.next();
            // a newer request cancels this one
            if (ThumbnailHelper.cancelGeneration != gen) break;
            // Missing types default to 0. Example: with two types listed, the third id is looked
            // up as type 0.
            int mt = ii >= 0 && ii < types.size() ? ((Number) types.get(ii)).intValue() : 0;
            Uri uri = ThumbnailHelper.buildMediaUri(mt, rawId);
            if (uri != null) {
                CancellationSignal cs = new CancellationSignal();
                ArrayList aSignals = ThumbnailHelper.activeSignals;
                // activeSignals is shared with other threads, so each add and remove locks on the
                // list.
                synchronized (aSignals) {
                    aSignals.add(cs);
                }
                try {
                    android.content.ContentResolver cr = ctx.getContentResolver();
                    android.util.Size sz = new android.util.Size(w, h);
                    Bitmap thumb = cr.loadThumbnail(uri, sz, cs);
                    // A null bitmap would throw here, and the catch below skips it like any other
                    // failure.
                    thumb.recycle();
                } catch (Throwable ignored) {
                    // a failed thumbnail is skipped
                } finally {
                    // The signal is removed in every outcome, so the list holds only loads still
                    // running.
                    ArrayList aSignals2 = ThumbnailHelper.activeSignals;
                    synchronized (aSignals2) {
                        aSignals2.remove(cs);
                    }
                }
            }
            ii = next;
        }
    }
}
