/*
 * Contract for a PCM sink exposing its frame count, read position and sample writes.
 */
package app.audio2;

public interface AudioPlayer {
    long getFrameCount();

    long readPosition(boolean update);

    PcmWriteResult writeSamples(long timestamp, short[] samples, int sampleCount, long position);
}
