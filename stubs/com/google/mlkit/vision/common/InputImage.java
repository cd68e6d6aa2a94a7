// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): the served ML Kit jars replaced,
// since their barcode detector runs on a native core that cannot load on the JVM.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** An image to scan: a camera frame (with its rotation) or a bitmap decoded from a file. */
public class InputImage {
    private final Bitmap bitmap;
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, Image mediaImage, int rotationDegrees) {
        this.bitmap = bitmap;
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(null, image, rotationDegrees);
    }

    /** Decodes the image at imageUri; throws IOException when it cannot be read or decoded. */
    public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + imageUri);
        }
        return new InputImage(bitmap, null, 0);
    }

    /** The decoded bitmap, or null for a camera frame. */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    /** The camera frame, or null for a bitmap. */
    public Image getMediaImage() {
        return mediaImage;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
