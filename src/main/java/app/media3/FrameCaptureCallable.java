package app.media3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Draws one video frame into a Flutter texture surface. indices maps this call's index to a slot
 * in surfaces, and a retriever is picked from retrievers by the index modulo their count. The
 * frame at timeSec is fetched and center-cropped to width by height. It is then drawn through the
 * slot's locked hardware canvas. The result is true only when a frame was drawn. It is false for
 * an out-of-range slot, a null frame or canvas, or any exception raised inside the try.
 */
public final class FrameCaptureCallable implements Callable {
    public final List indices;
    public final int index;
    public final List surfaces;
    public final Object retrievers;
    public final double timeSec;
    public final Integer width;
    public final Integer height;
    public final int quality;

    public FrameCaptureCallable(
            List indices,
            int index,
            List surfaces,
            List retrievers,
            double timeSec,
            Integer width,
            Integer height,
            int quality
    ) {
        this.indices = indices;
        this.index = index;
        this.surfaces = surfaces;
        this.retrievers = retrievers;
        this.timeSec = timeSec;
        this.width = width;
        this.height = height;
        this.quality = quality;
    }

    @Override
    public final Object call() {
        TextureSlot slot;
        int slotIndex = ((Number) indices.get(index)).intValue();
        if (slotIndex < 0 || slotIndex >= surfaces.size()) {
            return false;
        }
        slot = (TextureSlot) surfaces.get(slotIndex);

        boolean written = false;
        List list = (List) retrievers;
        // Example: index 5 with two retrievers uses retriever 1, so consecutive calls alternate
        // between retrievers.
        MediaMetadataRetriever retriever = (MediaMetadataRetriever) list.get(index % list.size());
        // Unboxing happens before the try, so a null width or height throws NullPointerException
        // to the caller instead of returning false.
        int tw = width;
        int th = height;
        // Seconds to microseconds, so 1.5 becomes 1,500,000. Negative times are clamped to 0.
        long timeUs = (long) (timeSec * 1_000_000);
        if (timeUs < 0) timeUs = 0;
        // A quality of 500 or less asks for the closest frame. A higher quality asks for the
        // closest sync frame.
        int option = quality <= 500 ? MediaMetadataRetriever.OPTION_CLOSEST : MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
        try {
            Bitmap frame = retriever.getFrameAtTime(timeUs, option);
            if (frame != null) {
                TextureRegistry.SurfaceTextureEntry entry = slot.entry;
                Surface surface = slot.surface;
                // The buffer size is set before locking, so the canvas matches the target size the
                // crop is computed for.
                entry.surfaceTexture().setDefaultBufferSize(tw, th);
                Canvas canvas = surface.lockHardwareCanvas();
                if (canvas != null) {
                    try {
                        // center-crop the frame to the target aspect ratio
                        int fw = frame.getWidth();
                        int fh = frame.getHeight();
                        float fAspect = (float) fw / fh;
                        float tAspect = (float) tw / th;
                        Rect src;
                        // Example: a 1920x1080 frame for a 100x100 target is wider. cropW is 1080
                        // and cropX is 420, so the source spans 420 to 1500. A taller frame is
                        // cropped vertically in the else branch.
                        if (fAspect > tAspect) {
                            int cropW = (int) (fh * tAspect);
                            int cropX = (fw - cropW) / 2;
                            src = new Rect(cropX, 0, cropX + cropW, fh);
                        } else {
                            int cropH = (int) (fw / tAspect);
                            int cropY = (fh - cropH) / 2;
                            src = new Rect(0, cropY, fw, cropY + cropH);
                        }
                        Rect dst = new Rect(0, 0, tw, th);
                        canvas.drawBitmap(frame, src, dst, null);
                    } finally {
                        // The finally block unlocks and posts the canvas and recycles the bitmap,
                        // even if drawing throws.
                        slot.surface.unlockCanvasAndPost(canvas);
                        frame.recycle();
                    }
                    written = true;
                } else {
                    // Without a canvas the frame is still recycled, and written stays false.
                    frame.recycle();
                }
            }
        } catch (Exception ignore) {
        }
        return written;
    }
}
