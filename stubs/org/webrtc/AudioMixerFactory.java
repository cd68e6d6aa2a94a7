// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** Fork extra: makes the native playout mixer a factory is built with. */
public interface AudioMixerFactory {
    long createNativeAudioMixer();
}
