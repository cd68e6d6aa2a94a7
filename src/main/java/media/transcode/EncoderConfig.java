/*
 * Mutable video encoding settings read by FormatTransformer; a bitrate of Long.MIN_VALUE asks it
 * to estimate one.
 */
package media.transcode;

import resize.Resizer;

public final class EncoderConfig {
    public long bitrate;
    public int frameRate;
    public float iFrameInterval;
    public Resizer resizer;
    public String mimeType;

    public EncoderConfig() {
    }
}
