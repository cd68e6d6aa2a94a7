/*
 * Wraps a native audio processor fixed to one capture format at construction. analyzeRender feeds
 * 480-sample render blocks, and processCapture writes processed capture audio to a separate output
 * array. Both audio paths take the read lock with tryLock and return BUSY rather than wait. reset
 * and close set the volatile changing flag before taking the write lock, so audio threads back off
 * instead of taking the read lock again. Both are synchronized, so one cannot clear the flag while
 * the other still needs it.
 */
package org.webrtc;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SellyRtmpAudioProcessing implements AutoCloseable {
    public static final int OK = 0;
    public static final int BUSY = 1;
    public static final int INVALID_ARGUMENT = 2;
    public static final int CLOSED = 3;
    public static final int STALE_GENERATION = 4;
    public static final int PROCESSING_ERROR = 5;

    public static int getBridgeVersion() {
        try {
            return nativeGetVersion() == 1 ? 1 : 0;
        } catch (UnsatisfiedLinkError ignored) {
            return 0;
        }
    }

    private static native int nativeGetVersion();

    private static native long nativeCreate(int sampleRate, int channels);

    private static native long nativeReset(long handle);

    private static native int nativeAnalyzeRender(
            long handle,
            long renderCommitGeneration,
            short[] renderPcm);

    private static native int nativeProcessCapture(
            long handle,
            long generation,
            short[] capturePcm,
            int renderDelayMs,
            short[] outputPcm);

    private static native long nativeGetGeneration(long handle);

    private static native void nativeFree(long handle);

    private final ReentrantReadWriteLock lifecycle = new ReentrantReadWriteLock();
    private final int captureSamples;
    private long handle;
    private volatile boolean changing;

    public SellyRtmpAudioProcessing(int sampleRate, int channels) {
        // Only 16, 32, 44.1 and 48 kHz with one or two channels are accepted.
        if ((sampleRate != 16_000 && sampleRate != 32_000
                && sampleRate != 44_100 && sampleRate != 48_000)
                || (channels != 1 && channels != 2)) {
            throw new IllegalArgumentException("Invalid capture format");
        }
        // Sample count for one call: 44_100 Hz stereo gives 441 × 2 = 882, and 48_000 Hz mono
        // gives 480.
        captureSamples = sampleRate / 100 * channels;
        handle = nativeCreate(sampleRate, channels);
        if (handle == 0) {
            throw new IllegalStateException("RTMP audio processor unavailable");
        }
    }

    public synchronized long reset() {
        changing = true;
        lifecycle.writeLock().lock();
        try {
            return handle == 0 ? 0 : nativeReset(handle);
        } finally {
            lifecycle.writeLock().unlock();
            // Cleared only after the write lock is released.
            changing = false;
        }
    }

    public int analyzeRender(
            long renderCommitGeneration,
            short[] renderPcm) {
        // Render blocks are exactly 480 samples, whatever the capture format.
        if (renderPcm == null || renderPcm.length != 480) {
            return INVALID_ARGUMENT;
        }
        if (changing || !lifecycle.readLock().tryLock()) return BUSY;
        try {
            // Rechecked because reset or close may have set the flag after the first check but
            // before taking the write lock.
            if (changing) return BUSY;
            return handle == 0 ? CLOSED : nativeAnalyzeRender(
                    handle,
                    renderCommitGeneration,
                    renderPcm);
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    public int processCapture(
            long generation,
            short[] capturePcm,
            int renderDelayMs,
            short[] outputPcm) {
        // Both arrays must match captureSamples exactly, and renderDelayMs must lie in 0 to 500.
        if (capturePcm == null || outputPcm == null
                || capturePcm.length != captureSamples
                || outputPcm.length != captureSamples
                || renderDelayMs < 0 || renderDelayMs > 500) {
            return INVALID_ARGUMENT;
        }
        if (changing || !lifecycle.readLock().tryLock()) return BUSY;
        try {
            if (changing) return BUSY;
            // Returns CLOSED, not BUSY, once close has freed the handle.
            return handle == 0 ? CLOSED : nativeProcessCapture(
                    handle,
                    generation,
                    capturePcm,
                    renderDelayMs,
                    outputPcm);
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    public long getGeneration() {
        // Unlike the audio paths, this waits for the lock; it returns 0 after close.
        lifecycle.readLock().lock();
        try {
            return handle == 0 ? 0 : nativeGetGeneration(handle);
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    @Override
    public synchronized void close() {
        changing = true;
        lifecycle.writeLock().lock();
        try {
            if (handle != 0) {
                nativeFree(handle);
                handle = 0;
            }
        } finally {
            lifecycle.writeLock().unlock();
            changing = false;
        }
    }
}
