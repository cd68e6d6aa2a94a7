// Stand-in for the WebRTC fork the app was built on (org.webrtc.audio), whose native core cannot load on the JVM.
package org.webrtc.audio;

/** The audio input/output a PeerConnectionFactory is built with. */
public interface AudioDeviceModule {
    /** Returns the native module; made on the first call. */
    long getNative(long webrtcEnvRef);

    void release();

    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);
}
