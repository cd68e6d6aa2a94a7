// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** The EGL 1.4 flavour of EglBase; only its connection's static helper is used. */
public class EglBase14Impl {
    public static class EglConnection {
        /** Nothing to tear down without an EGL display. */
        public static void b() {}
    }
}
