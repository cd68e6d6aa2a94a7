// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** Fork extra: makes the native capture-side audio frame processor a factory is built with. */
public interface AudioFrameProcessorFactory {
    long createNativeAudioFrameProcessor();
}
