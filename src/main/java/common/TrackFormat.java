package common;

import androidx.media3.common.Format;

/** The audio properties of a track's format (media3's Format) that an offload query reads. */
public final class TrackFormat {
    public final int sampleRate;
    public final String sampleMimeType;
    public final String codecs;
    public final int channelCount;

    public TrackFormat(Format format) {
        this.sampleRate = format.sampleRate;
        this.sampleMimeType = format.sampleMimeType;
        this.codecs = format.codecs;
        this.channelCount = format.channelCount;
    }
}
