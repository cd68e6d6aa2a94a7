package app.rtc3

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.PeerConnectionFactory

/** Initializes the WebRTC library once per process, before the first factory, mixer or module is made. */
object WebRtcInitializer {
    private val initialized = AtomicBoolean(false)

    @JvmStatic
    @Synchronized
    fun ensureInitialized(context: Context) {
        // Only the first caller initializes; a failure clears the flag so a later call tries again.
        if (!initialized.compareAndSet(false, true)) return
        try {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
        } catch (t: Throwable) {
            initialized.set(false)
            throw t
        }
    }
}
