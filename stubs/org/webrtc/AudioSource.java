// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** An audio source made by the factory from its constraints. */
public class AudioSource extends MediaSource {
    private final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) { this.constraints = constraints; }

    MediaConstraints getConstraints() { return constraints; }
}
