/*
 * Single shared sink that owns a lazily started delivery thread plus copy-on-write sets of
 * listeners and sinks.
 */
package app.audio2;

import androidx.camera.core.processing.h_2;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.LockSupport;

public final class ExternalAudioDelivery implements ExternalAudioSink {
    public static final ExternalAudioDelivery instance = new ExternalAudioDelivery();
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    public static final CopyOnWriteArraySet sinks = new CopyOnWriteArraySet();
    public static final Object lock = new Object();
    public static volatile Thread deliveryThread;

    public final void ensureDeliveryThread() {
        Thread thread;
        // Checking and creating under the lock stops two concurrent callers from each starting a
        // thread.
        synchronized (lock) {
            thread = deliveryThread;
            if (thread == null) {
                thread = new Thread(new h_2(8), "UUExternalAudioDelivery");
                thread.setDaemon(true);
                deliveryThread = thread;
                thread.start();
            }
        }
        // Unparking outside the lock wakes the thread on every call; if it is not parked yet, the
        // permit makes its next park return at once.
        LockSupport.unpark(thread);
    }
}
