/*
 * Immutable holder for a byte buffer and five nullable Long attributes that describe a video
 * frame: width, height, pixelFormat, rotation and timestampMs. equals and hashCode take in all six
 * fields, the buffer included, and toString prints the buffer's contents.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import java.util.Arrays;
import font.fallback.AppPrefs;
import util.Logger2;

public final class ExternalVideoFrame {
    /**
     * The array reference is stored as given, so a caller that later writes into the same array
     * changes this frame's contents, its equality and its hash.
     */
    public final byte[] bytes;
    public final Long width;
    public final Long height;
    public final Long pixelFormat;
    public final Long rotation;
    public final Long timestampMs;

    public ExternalVideoFrame(byte[] bytes, Long width, Long height, Long pixelFormat, Long rotation, Long timestampMs) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.pixelFormat = pixelFormat;
        this.rotation = rotation;
        this.timestampMs = timestampMs;
    }

    @Override
    public final boolean equals(Object other) {
        // Rejects null and any other class first, so the identity shortcut is reached only for a
        // same-class argument.
        if (other == null || !other.getClass().equals(ExternalVideoFrame.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        ExternalVideoFrame that = (ExternalVideoFrame) other;
        return AudioDebugConfig.deepEquals(this.bytes, that.bytes) && AudioDebugConfig.deepEquals(this.width, that.width) && AudioDebugConfig.deepEquals(this.height, that.height) && AudioDebugConfig.deepEquals(this.pixelFormat, that.pixelFormat) && AudioDebugConfig.deepEquals(this.rotation, that.rotation) && AudioDebugConfig.deepEquals(this.timestampMs, that.timestampMs);
    }

    @Override
    public final int hashCode() {
        int result = ExternalVideoFrame.class.hashCode() * 31;
        // bytes alone is hashed through AudioDebugConfig.deepHash with an explicit multiply. The Long fields
        // go through Logger2.combineHash, and timestampMs is added last.
        result = (AudioDebugConfig.deepHash(this.bytes) + result) * 31;
        result = Logger2.combineHash(this.width, result, 31);
        result = Logger2.combineHash(this.height, result, 31);
        result = Logger2.combineHash(this.pixelFormat, result, 31);
        result = Logger2.combineHash(this.rotation, result, 31);
        return AudioDebugConfig.deepHash(this.timestampMs) + result;
    }

    @Override
    public final String toString() {
        // Arrays.toString lists every byte, e.g. [1, -2, 3], so the string grows with the buffer,
        // and a null buffer prints as null.
        return "ExternalVideoFrame(bytes=" + Arrays.toString(this.bytes) + ", width=" + this.width + ", height=" + this.height + ", pixelFormat=" + this.pixelFormat + ", rotation=" + this.rotation + ", timestampMs=" + this.timestampMs + ")";
    }
}
