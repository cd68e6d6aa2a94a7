// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An EGL context holder. Without a GL driver no real context exists: each EglBase gets a unique
 * context id that is shared with the EglBase instances created from its context.
 */
public class EglBase {
    public static final Object lock = new Object();
    public static final int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 4, 0x3038};

    private static final AtomicLong nextContext = new AtomicLong(1);

    public interface Context {
        long NO_CONTEXT = 0;

        long getNativeEglContext();
    }

    private final Context context;
    private volatile boolean hasSurface;
    private volatile boolean released;

    EglBase(Context sharedContext) {
        if (sharedContext != null && sharedContext.getNativeEglContext() != Context.NO_CONTEXT) {
            context = sharedContext;
        } else {
            final long id = nextContext.getAndIncrement();
            context = () -> id;
        }
    }

    public static EglBase create() { return new EglBase(null); }

    public static EglBase create(Context sharedContext) { return new EglBase(sharedContext); }

    public static EglBase create(Context sharedContext, int[] configAttributes) { return new EglBase(sharedContext); }

    public Context getEglBaseContext() { return context; }

    void createSurface() {
        if (released) throw new IllegalStateException("EglBase has been released");
        hasSurface = true;
    }

    boolean hasSurface() { return hasSurface; }

    public void releaseSurface() { hasSurface = false; }

    public void release() {
        releaseSurface();
        released = true;
    }
}
