/*
 * Keeps a single shared AudioLimiter, created once when the class is first initialized.
 */
package app.audio2;

import java.util.concurrent.Semaphore;

public final class AudioLimiter {
    public static final AudioLimiter instance;

    static {
        AudioLimiter limiter = new AudioLimiter();
        new Semaphore(8);
        instance = limiter;
    }
}
