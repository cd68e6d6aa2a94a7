// Stand-in for the WebRTC fork the app was built on (org.webrtc), whose native core cannot load on the JVM.
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.audio.SellyAudioDeviceModule;

/**
 * The native side of the fork's Selly bridges, as Robolectric shadows. src/test/resources/robolectric.properties
 * instruments the Selly classes, so every native method they declare answers its default (0,
 * false, nothing); the methods below answer what a loaded core would: the bridge versions the Java
 * side was built for, a fresh handle for each native object, an accepted mixer setting and the
 * monotonic clock. No audio is
 * mixed, encoded or captured.
 */
public final class NativeCoreShadows {
    private static final AtomicLong handles = new AtomicLong();

    private NativeCoreShadows() {}

    static long newHandle() {
        return handles.incrementAndGet();
    }

    @Implements(SellyAudioMixer.class)
    public static class Mixer {
        @Implementation
        protected static int nativeGetVersion() {
            return 2;
        }

        @Implementation
        protected static long nativeCreate() {
            return newHandle();
        }

        /** The mixer takes every gain setting it is given. */
        @Implementation
        protected static boolean nativeConfigure(
                long handle, boolean enabled, float systemGain, float musicGain, float screenGain) {
            return true;
        }

        @Implementation
        protected static long nativeNowUs() {
            return System.nanoTime() / 1000L;
        }
    }

    @Implements(SellyAudioEncoderFactoryFactory.class)
    public static class EncoderFactory {
        @Implementation
        protected static long nativeCreateState() {
            return newHandle();
        }

        @Implementation
        protected static long nativeCreateFactory(long handle) {
            return newHandle();
        }
    }

    @Implements(SellyAudioDeviceModule.class)
    public static class DeviceModule {
        @Implementation
        protected static int nativeGetVersion() {
            return 1;
        }
    }
}
