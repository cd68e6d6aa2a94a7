// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

/** A render thread shared by renderers; its release monitor decides when it may end. */
public class EglThread {
    public interface ReleaseMonitor {
        /** Returns true when the thread may be released now. */
        boolean onRelease(EglThread eglThread);
    }

    /** The default release monitor: a thread with no monitor is released at once. */
    public static boolean b(EglThread eglThread) { return true; }
}
