package qoe

import android.content.Context

/**
 * Starts the QoE runtime with the default config the first time a call needs it; a runtime that
 * the app initialized itself is kept.
 */
object QoeAutoInit {
    @JvmStatic
    fun ensureInitialized(context: Context) {
        // Kept for the signaling-node resolution of QoeSdk.
        QoeSdk.context = context.applicationContext
        synchronized(QoeRuntime2.lock) {
            if (QoeRuntime2.isStarted()) return
            QoeRuntime2.initialize(context.applicationContext, QoeConfig())
        }
    }
}
