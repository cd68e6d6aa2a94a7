// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** Reference counting of native objects; without a native core there is nothing to release. */
public class JniCommon {
    public static void nativeReleaseRef(long refCountedPointer) {}
}
