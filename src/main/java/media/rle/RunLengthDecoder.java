package media.rle;

import android.graphics.Rect;

import app.codec.BitReader;

import java.util.Arrays;

/**
 * Decodes run-length encoded pixel rows into a color array using a four-entry palette.
 */
public final class RunLengthDecoder {
    public boolean finished;
    public boolean reversed;
    public int[] rowBuffer;
    public int columnCount;
    public int rowCount;
    public Rect bounds;
    public final int[] palette = new int[4];
    public int lastRow = -1;
    public int lastIndex = -1;

    /**
     * Out-of-range indices fall back to the first color, so an empty array throws.
     */
    public static int colorAt(int index, int[] colors) {
        if (index >= 0 && index < colors.length) {
            return colors[index];
        }
        return colors[0];
    }

    // Keeps the RGB part of the color and scales a 4-bit alpha to 8 bits
    public static int withAlpha(int color, int alpha) {
        // For example, alpha 15 gives 255 and alpha 8 gives 136.
        return color & 0xffffff | alpha * 17 << 24;
    }

    /**
     * @param reader   source of the encoded runs
     * @param evenRows start on row 0 instead of row 1; every other row is decoded
     * @param area     area to render
     * @param pixels   output colors, one per pixel of the area
     */
    public final void decodeRuns(BitReader reader, boolean evenRows, Rect area, int[] pixels) {
        int width = area.width();
        int height = area.height();
        // Rows are decoded two apart, so one pass fills every other line and leaves the rows
        // between untouched.
        int row = !evenRows ? 1 : 0;
        int writeIndex = row * width;
        while (true) {
            int drawn = 0;
            while (true) {
                int limit = 1;
                int code = 0;
                int colorIndex;
                int runLength;
                // A run code is read nibble by nibble until it is long enough
                while (true) {
                    // The code is complete once its value reaches the limit, which grows fourfold
                    // per nibble. For example, nibble 7 gives code 7 ≥ 4, so color index 3 and run
                    // length 1. A code below 4 after four nibbles fills the rest of the row.
                    if (code >= limit || limit > 64) {
                        colorIndex = code & 3;
                        runLength = code < 4 ? width : code >> 2;
                        break;
                    }
                    if (reader.bitsLeft() < 4) {
                        // The index of -1 is never used for a palette lookup because the count
                        // stays 0.
                        colorIndex = -1;
                        runLength = 0;
                        break;
                    }
                    code = code << 4 | reader.readBits(4);
                    limit <<= 2;
                }
                // No run could be read because the encoded data has ended.
                if (runLength == 0) {
                    return;
                }
                // Clips a run at the row end so it never spills into the next row.
                int count = Math.min(runLength, width - drawn);
                if (count > 0) {
                    int end = writeIndex + count;
                    Arrays.fill(pixels, writeIndex, end, palette[colorIndex]);
                    drawn += count;
                    writeIndex = end;
                }
                if (drawn >= width) {
                    row += 2;
                    // Stops after the last decodable row of this parity.
                    if (row >= height) {
                        return;
                    }
                    writeIndex = row * width;
                    // Each row starts on a byte boundary
                    reader.byteAlign();
                    break;
                }
            }
        }
    }
}
