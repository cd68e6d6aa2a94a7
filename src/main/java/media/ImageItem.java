/*
 * Immutable record of one image: name, MIME type, URI, size and bytes. The byte array is kept as
 * passed, not copied.
 */
package media;

import android.net.Uri;

public final class ImageItem {
    public final String name;
    public final String mimeType;
    public final Uri uri;
    public final long size;
    public final byte[] data;

    public ImageItem(String name, String mimeType, Uri uri, long size, byte[] data) {
        this.name = name;
        this.mimeType = mimeType;
        this.uri = uri;
        this.size = size;
        this.data = data;
    }
}
