package offload;

import androidx.media3.exoplayer.audio.AudioOffloadSupport;

/** How a format can be played offloaded (media3's AudioOffloadSupport). */
public final class OffloadSupport {
    public static final OffloadSupport UNSUPPORTED = new OffloadSupport(AudioOffloadSupport.DEFAULT_UNSUPPORTED);

    public final AudioOffloadSupport support;

    public OffloadSupport(AudioOffloadSupport support) {
        this.support = support;
    }
}
