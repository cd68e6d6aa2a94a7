package app.support;

/**
 * A media format as AudioFormatConfig keeps it for its input and output; only the MIME type is
 * read (isRawAudio compares it with "audio/raw").
 */
public final class FormatInfo {
    public final String mimeType;

    public FormatInfo(String mimeType) {
        this.mimeType = mimeType;
    }
}
