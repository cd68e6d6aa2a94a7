package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers of the image code. */
public final class StreamUtils {
    private StreamUtils() {
    }

    /** Copies everything left in [in] to [out]; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
