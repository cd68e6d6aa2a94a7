// Stand-in for ML Kit's BarcodeScanner (com.google.mlkit.vision.barcode); see InputImage. The
// decoding is handed on to ZXing's pure-Java decoder.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Finds the code in an image: a task with a one-element list, or an empty list when there is none. */
public class BarcodeScanner implements Closeable {
    private final MultiFormatReader reader = new MultiFormatReader();
    private volatile boolean closed;

    BarcodeScanner() {
        reader.setHints(Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    /**
     * Decodes on the calling thread and returns an already finished task holding at most one code,
     * whereas ML Kit detects asynchronously and can return several barcodes per image.
     */
    public synchronized Task<List<Barcode>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("scanner closed"));
        }
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(luminance(image))));
            return Tasks.forResult(Collections.singletonList(new Barcode(result.getText())));
        } catch (NotFoundException e) {
            return Tasks.forResult(Collections.emptyList());
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        } finally {
            reader.reset();
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    /** The frame's luminance plane (YUV_420_888 plane 0), or the bitmap's pixels. */
    private static LuminanceSource luminance(InputImage image) {
        // The image's rotation degrees are ignored here, unlike ML Kit, which uses them to orient
        // the frame before detecting.
        Image frame = image.getMediaImage();
        if (frame != null) {
            Image.Plane plane = frame.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            return new PlanarYUVLuminanceSource(data, plane.getRowStride(), frame.getHeight(), 0, 0,
                    frame.getWidth(), frame.getHeight(), false);
        }
        Bitmap bitmap = image.getBitmapInternal();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }
}
