/*
 * Immutable holder that groups the input and output formats, channel count, sample rate, timing
 * kind and encoding settings of one audio configuration.
 */
package media.output;

import app.support.FormatInfo;

import encoding.EncodingConfig;

import java.util.Objects;

public final class AudioFormatConfig {
    public final int channelCount;
    public final EncodingConfig config;
    public final FormatInfo inputFormat;
    public final FormatInfo outputFormat;
    public final int sampleRate;
    public final CounterKind timing;

    public AudioFormatConfig(FormatInfo inputFormat, FormatInfo outputFormat, int channelCount, int sampleRate, CounterKind timing, EncodingConfig config) {
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.timing = timing;
        this.config = config;
    }

    /**
     * Rawness is decided from the input format alone. Objects.equals returns false for a null mime
     * type instead of throwing, but a null config or input format still throws.
     */
    public static boolean isRawAudio(AudioFormatConfig formatConfig) {
        return Objects.equals(formatConfig.inputFormat.mimeType, "audio/raw");
    }
}
