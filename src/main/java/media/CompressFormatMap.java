package media;

import android.graphics.Bitmap;

// Maps each compress format to the case number used when switching over it.
public abstract class CompressFormatMap {
    public static final int[] $SwitchMap$android$graphics$Bitmap$CompressFormat;

    static {
        // Sized from the runtime enum. Formats not listed keep 0, and a missing constant's error
        // is caught so its slot stays 0.
        int[] mapping = new int[Bitmap.CompressFormat.values().length];
        try {
            mapping[Bitmap.CompressFormat.PNG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[Bitmap.CompressFormat.WEBP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$android$graphics$Bitmap$CompressFormat = mapping;
    }
}
