package qoe

import android.content.Context
import app.rtc3.WhipRouteTask
import kotlinx.coroutines.launch
import proxy.ProxyConfig

/**
 * Starts the QoE runtime with the default config the first time a call needs it; a runtime that
 * the app initialized itself is kept. Then the upload node of the configured signaling address is
 * resolved, unless one is already resolved or pending (WhipRouteTask kind 2).
 */
object QoeAutoInit {
    @JvmStatic
    fun ensureInitialized(context: Context) {
        // Kept for the signaling-node resolution of QoeSdk.
        QoeSdk.context = context.applicationContext
        synchronized(QoeRuntime2.lock) {
            if (!QoeRuntime2.isStarted()) QoeRuntime2.initialize(context.applicationContext, QoeConfig())
        }
        val signaling = ProxyConfig.address.trim()
        if (signaling.isNotEmpty()) {
            QoeSdk.scope.launch(block = WhipRouteTask(2, 0L, null, signaling))
        }
    }
}
