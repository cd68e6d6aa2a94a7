package app.media3;

import util.Logger2;

import unnamed.StringFormat;

/**
 * Immutable value holding a video's width, height and duration in milliseconds. Equality compares
 * all three fields. hashCode folds in width, height and duration through Logger2.combineHash and
 * Long.hashCode. toString assembles its text from the literal pieces passed to the StringFormat
 * helpers.
 */
public final class VideoMetadata {
    public final int width;
    public final int height;
    public final long durationMs;

    public VideoMetadata(int width, int height, long durationMs) {
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof VideoMetadata)) {
            return false;
        }
        VideoMetadata videoMetadata = (VideoMetadata)object;
        // Equal only when width, height and duration all match.
        return !(this.width != videoMetadata.width || this.height != videoMetadata.height || this.durationMs != videoMetadata.durationMs);
    }

    @Override
    public int hashCode() {
        int widthHash = Integer.hashCode(this.width);
        int combined = Logger2.combineHash(this.height, widthHash * 31, 31);
        // The duration hash is added to the combined width and height hash.
        return Long.hashCode(this.durationMs) + combined;
    }

    @Override
    public String toString() {
        int w = this.width;
        int h = this.height;
        long duration = this.durationMs;
        return StringFormat.appendLongAndClose(
                StringFormat.appendTwoInts(w, "VideoMetadata(width=", h, ", height=", ", durationMs="),
                duration,
                ")"
        );
    }
}
