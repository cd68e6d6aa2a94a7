// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

public class ThreadUtils {
    /** Joins the thread for at most timeoutMs, ignoring interrupts (they are restored after); true if it ended. */
    public static boolean joinUninterruptibly(final Thread thread, long timeoutMs) {
        final long start = System.nanoTime();
        long left = timeoutMs;
        boolean interrupted = false;
        while (left > 0) {
            try {
                thread.join(left);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                left = timeoutMs - (System.nanoTime() - start) / 1_000_000L;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        return !thread.isAlive();
    }

    public static void joinUninterruptibly(final Thread thread) {
        boolean interrupted = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    public static void awaitUninterruptibly(java.util.concurrent.CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
