/*
 * Holds a native state handle from construction until close, reads a packed format word from it,
 * and hands it to native code once to build an audio encoder factory. Every method is
 * synchronized, so the handle and the one-time factoryCreated flag are checked and changed
 * together.
 */
package org.webrtc;

public final class SellyAudioEncoderFactoryFactory
        implements AudioEncoderFactoryFactory, AutoCloseable {
    public static final int OPUS = 1;
    public static final int G722 = 5;
    public static final int AAC = 2;
    public static final int PCMA = 3;
    public static final int PCMU = 4;
    public static final int L16 = 6;

    private long handle;
    private boolean factoryCreated;

    public SellyAudioEncoderFactoryFactory() {
        handle = nativeCreateState();
    }

    // Unpacks the native format word: top 8 bits, next 20 bits, low 4 bits.
    public synchronized int[] getFormat() {
        int encoded = handle == 0 ? 0 : nativeRead(handle);
        // Null means the handle is closed or the word is zero; for example 0x01000123 unpacks to
        // {1, 18, 3}.
        return encoded == 0 ? null :
                new int[]{encoded >>> 24, (encoded >>> 4) & 0xFFFFF, encoded & 0xF};
    }

    @Override
    public synchronized long createNativeAudioEncoderFactory() {
        // A second call, or a call after close, throws; close does not clear factoryCreated.
        if (handle == 0 || factoryCreated) {
            throw new IllegalStateException("Encoder observer already used or closed");
        }
        factoryCreated = true;
        return nativeCreateFactory(handle);
    }

    @Override
    public synchronized void close() {
        if (handle == 0) {
            return;
        }
        nativeClose(handle);
        // Zeroing the handle makes a repeated close a no-op.
        handle = 0;
    }

    private static native long nativeCreateState();

    private static native int nativeRead(long handle);

    private static native long nativeCreateFactory(long handle);

    private static native void nativeClose(long handle);
}
