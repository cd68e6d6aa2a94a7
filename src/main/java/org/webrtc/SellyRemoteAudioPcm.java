/*
 * Attaches to a remote audio track's native object and lets callers pull PCM blocks, decode
 * evidence and a dropped-block count until close. One ReentrantLock guards the handle. poll and
 * readDecodeEvidence use tryLock and return 0 or false when any other thread holds it, including a
 * concurrent poll. getDroppedBlockCount and close wait for it instead. close frees the native
 * state and zeroes the handle, after which each call returns an empty result.
 */
package org.webrtc;

import java.util.concurrent.locks.ReentrantLock;

public final class SellyRemoteAudioPcm implements AutoCloseable {
    public static final int DECODE_EVIDENCE_SIZE = 6;
    public static final int MAX_SAMPLES = 1_920;
    public static final int METADATA_SIZE = 8;
    private static final int BRIDGE_VERSION = 1;
    private final ReentrantLock lifecycle = new ReentrantLock();
    private long handle;

    public SellyRemoteAudioPcm(AudioTrack track) {
        this(track, true);
    }

    public SellyRemoteAudioPcm(AudioTrack track, boolean tapOriginalAudio) {
        if (getBridgeVersion() != BRIDGE_VERSION) {
            throw new IllegalStateException("Remote PCM bridge mismatch");
        }
        if (track == null) {
            throw new IllegalArgumentException("Track required");
        }
        // When tapOriginalAudio is true the plain attach is used; when false, the option variant
        // is used with its evidence flag off.
        handle = tapOriginalAudio
                ? nativeAttach(track.getNativeAudioTrack())
                : nativeAttachWithPcmOption(track.getNativeAudioTrack(), false);
        // A zero handle means native refused the track.
        if (handle == 0) {
            throw new IllegalArgumentException("A remote audio track is required");
        }
    }

    private static native int nativeGetVersion();

    private static native int nativeGetDecodeEvidenceVersion();

    private static native long nativeAttach(long nativeTrack);

    private static native long nativeAttachWithPcmOption(
            long nativeTrack,
            boolean enableEvidence);

    private static native int nativePoll(
            long handle,
            short[] samples,
            long[] metadata);

    private static native boolean nativeReadDecodeEvidence(
            long handle,
            long[] output);

    private static native long nativeGetDropped(long handle);

    private static native void nativeClose(long handle);

    public static int getBridgeVersion() {
        return nativeGetVersion() == BRIDGE_VERSION ? BRIDGE_VERSION : 0;
    }

    public static int getDecodeEvidenceBridgeVersion() {
        // Unlike getBridgeVersion, the native value is returned without mapping a mismatch to 0.
        return nativeGetDecodeEvidenceVersion();
    }

    public int poll(short[] samples, long[] metadata) {
        // The arrays must hold at least 1920 samples and 8 metadata entries; smaller ones throw
        // instead of returning 0.
        if (samples == null || samples.length < MAX_SAMPLES
                || metadata == null || metadata.length < METADATA_SIZE) {
            throw new IllegalArgumentException("Output arrays too small");
        }
        if (!lifecycle.tryLock()) return 0;
        try {
            return handle == 0 ? 0 : nativePoll(handle, samples, metadata);
        } finally {
            lifecycle.unlock();
        }
    }

    public boolean readDecodeEvidence(long[] output) {
        if (output == null || output.length < DECODE_EVIDENCE_SIZE) {
            throw new IllegalArgumentException("Output array too small");
        }
        if (!lifecycle.tryLock()) return false;
        try {
            return handle != 0 && nativeReadDecodeEvidence(handle, output);
        } finally {
            lifecycle.unlock();
        }
    }

    public long getDroppedBlockCount() {
        lifecycle.lock();
        try {
            return handle == 0 ? 0 : nativeGetDropped(handle);
        } finally {
            lifecycle.unlock();
        }
    }

    @Override
    public void close() {
        lifecycle.lock();
        try {
            // A repeated close is a no-op.
            if (handle != 0) {
                nativeClose(handle);
                handle = 0;
            }
        } finally {
            lifecycle.unlock();
        }
    }
}
