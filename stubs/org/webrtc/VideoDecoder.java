// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** A video decoder made by a VideoDecoderFactory (decoding itself runs in the native core). */
public interface VideoDecoder {}
