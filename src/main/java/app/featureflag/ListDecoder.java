package app.featureflag;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

/** Stream and unit helpers of the picture editor. */
public final class ListDecoder {

    private ListDecoder() {
    }

    /** Closes each non-null closeable, ignoring the errors of closing. */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // Nothing useful can be done when a close fails.
                }
            }
        }
    }

    /** Pixels for {@code dp} density-independent pixels, rounded to the nearest pixel. */
    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
