/*
 * Delivers at most one reply per pending platform call to Flutter's MethodChannel.Result, always
 * posted to the main thread. Success and error paths share the replied flag under the instance
 * lock. The companion holds the main-thread Handler and a fixed eight-thread pool shared by every
 * instance.
 */
package app.imagecodec

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.io.Serializable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Tracks the lifecycle of a pending platform call; only the first reply is delivered.
 */
abstract class PendingResult(
    var result: MethodChannel.Result?,
) {
    var replied = false

    fun replySuccess(value: Serializable) {
        synchronized(this) {
            // The check and the set happen under one lock, so a racing success and error cannot
            // both pass; the loser returns silently.
            if (replied) return
            replied = true
        }
        val r = result
        // The field is cleared before posting, and the posted lambda uses the local copy.
        result = null
        mainHandler.post { r?.success(value) }
    }

    companion object {
        val mainHandler = Handler(Looper.getMainLooper())
        val executor: ExecutorService = Executors.newFixedThreadPool(8)

        fun PendingResult.replyError(code: String, message: String) {
            synchronized(this) {
                if (replied) return
                replied = true
            }
            val r = result
            result = null
            mainHandler.post { r?.error(code, message, null) }
        }
    }
}
