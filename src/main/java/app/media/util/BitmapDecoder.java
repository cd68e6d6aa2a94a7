package app.media.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Size;

import java.io.InputStream;

/** Decodes the picture editor's image: bounds first, then pixels sampled down to the view size. */
public final class BitmapDecoder {

    /** Screen size in pixels, set by the editor; the decode target when no view size is known. */
    public static Size screenSize;

    /** Screen density in whole steps of 160 dpi, set by the editor. */
    public static int density = 1;

    private BitmapDecoder() {
    }

    /** Reads only the image size from {@code in}; the options come back ready for a pixel decode. */
    public static BitmapFactory.Options decodeBounds(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Decodes {@code in} with the largest power-of-two sample size that keeps the image at least
     * {@code width} x {@code height}, then turns it upright as its EXIF orientation says. Null when
     * the stream holds no image.
     */
    public static Bitmap decodeBitmap(InputStream in, BitmapFactory.Options options, ExifInterface exif, int width, int height) {
        if ((width <= 0 || height <= 0) && screenSize != null) {
            width = screenSize.getWidth();
            height = screenSize.getHeight();
        }
        int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
                : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees = rotationDegrees(orientation);
        // A quarter turn swaps the sides, so the sample size is worked out on the upright image.
        int imageWidth = degrees % 180 == 0 ? options.outWidth : options.outHeight;
        int imageHeight = degrees % 180 == 0 ? options.outHeight : options.outWidth;
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while (imageWidth / (sampleSize * 2) >= width && imageHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        if (bitmap == null) {
            return null;
        }
        boolean mirrored = orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
        if (degrees == 0 && !mirrored) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (mirrored) {
            matrix.postScale(-1f, 1f);
        }
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (upright != bitmap) {
            bitmap.recycle();
        }
        return upright;
    }

    /** Clockwise turn that makes an image with this EXIF orientation upright (before mirroring). */
    private static int rotationDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }
}
