// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** An audio track with its playout volume (0..10). */
public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;
    private volatile double volume = 1.0;

    AudioTrack(String id, AudioSource source) {
        super(id, AUDIO_TRACK_KIND);
        this.source = source;
    }

    public void setVolume(double volume) {
        if (volume < 0 || volume > 10) throw new IllegalArgumentException("Volume out of range: " + volume);
        this.volume = volume;
    }

    public double getVolume() { return volume; }

    long getNativeAudioTrack() { return getNativeMediaStreamTrack(); }
}
