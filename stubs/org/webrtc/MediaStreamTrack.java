// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

/** Base of audio and video tracks: id, kind, enabled flag and life state. */
public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum State { LIVE, ENDED }

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private static final AtomicLong nextHandle = new AtomicLong(1);

    private final String id;
    private final String kind;
    /** Stands for the native track pointer: unique per track, 0 once disposed. */
    private volatile long nativeTrack = nextHandle.getAndIncrement();
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        checkTrackExists();
        return id;
    }

    public String kind() {
        checkTrackExists();
        return kind;
    }

    public boolean enabled() {
        checkTrackExists();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkTrackExists();
        enabled = enable;
        return true;
    }

    public State state() {
        checkTrackExists();
        return State.LIVE;
    }

    public void dispose() {
        checkTrackExists();
        nativeTrack = 0;
    }

    public boolean isDisposed() { return nativeTrack == 0; }

    long getNativeMediaStreamTrack() {
        checkTrackExists();
        return nativeTrack;
    }

    private void checkTrackExists() {
        if (nativeTrack == 0) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
