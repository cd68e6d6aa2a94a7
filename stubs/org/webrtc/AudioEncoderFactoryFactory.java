// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** Makes the native audio encoder factory a PeerConnectionFactory is built with. */
public interface AudioEncoderFactoryFactory {
    long createNativeAudioEncoderFactory();
}
