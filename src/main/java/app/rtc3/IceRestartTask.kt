/*
 * Drives ICE recovery as a loop that runs while the client is publishing and not stopped. Each
 * pass checks the deadline, increments scheduleCount, and either restarts ICE in place or rebuilds
 * the session. It then reports Reconnecting and sleeps a jittered, clamped backoff. Reaching the
 * deadline, the 1000-pass cap or a failed rebuild emits Failed and stops the client, while
 * cancellation is always rethrown.
 */
package app.rtc3

import androidx.core.math.MathUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun WhipClient.runIceRestart(
    scopeType: CoroutineScope,
    timeoutAtNs: Long,
    generation: Long
) {
    while (scopeType.isActive && publishing && !stopped) {
        val nowNs = android.os.SystemClock.elapsedRealtime()
        // A timeoutAtNs of zero or less means there is no deadline, so the wait is treated as
        // unbounded.
        val waitMs = if (timeoutAtNs > 0L) (timeoutAtNs - nowNs) else Long.MAX_VALUE
        if (waitMs <= 0L) {
            emitStateForSession(
                generation,
                ConnectionState.Failed,
                "ice restart timeout",
                buildEventExtras(scheduleCount, "reconnect_timeout")
            )
            stopClient(null)
            return
        }
        // scheduleCount is shared client state, so it keeps counting across passes and also feeds
        // the event extras.
        scheduleCount += 1
        if (scheduleCount >= 1000) {
            WhipHelper.logError("WhipClient", "⚠️ WHIP reached SAFETY_CAP=1000, 强制退出避免资源耗尽")
            emitStateForSession(
                generation,
                ConnectionState.Failed,
                "internal_safety_cap",
                buildEventExtras(scheduleCount, "internal_safety_cap")
            )
            stopClient(null)
            return
        }
        // Passes 1 to 3 restart ICE on the existing connection; every later pass rebuilds the
        // PeerConnection.
        val phase = if (scheduleCount <= 3) "ice_restart" else "pc_rebuild"
        
        // 只捕获重启/重建本身的异常，CancellationException 原样向上抛出
        var restartException: Exception? = null
        try {
            if (phase == "ice_restart") {
                val holder = activeHolder
                // acquire keeps the holder from being torn down during restartIce, and release in
                // finally returns it even if the restart throws.
                if (holder != null && holder.acquire()) {
                    try {
                        if (!holder.disposed) {
                            holder.connection.restartIce()
                        }
                    } finally {
                        holder.release()
                    }
                }
            } else {
                rebuildSession(generation)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // 绝不吞没生命周期取消信号
        } catch (e: Exception) {
            restartException = e
        }

        if (restartException != null) {
            if (!scopeType.isActive) return
            WhipHelper.logWarn("WhipClient", "ICE restart/rebuild failed: ${restartException.message}")
            // A failed ICE restart only logs and falls through to the next pass, whereas a failed
            // rebuild ends recovery.
            if (phase == "pc_rebuild") {
                emitStateForSession(
                    generation,
                    ConnectionState.Failed,
                    "pc rebuild failed: ${restartException.message ?: restartException.javaClass.simpleName}",
                    buildEventExtras(scheduleCount, phase)
                )
                stopClient(null)
                return
            }
        }

        if (!scopeType.isActive) return
        val baseDelay = if (phase == "ice_restart") {
            1000L
        } else {
            3000L
        }
        emitStateForSession(
            generation,
            ConnectionState.Reconnecting,
            if (phase == "ice_restart") "ice restarting" else "pc rebuilding",
            buildEventExtras(scheduleCount, phase)
        )
        val attempt = scheduleCount
        // Attempt 1 gives (1/10+2)*1000 = 2100 ms, attempt 5 gives 3600 ms, and attempt 6 gives
        // 5200 ms, which is clamped to 4000 ms.
        val exponential = MathUtils.clamp(
            (Math.pow(2.0, ((if (attempt < 1) 1 else attempt) - 1).toDouble()) / 10.0 + 2.0) * 1000.0,
            1000.0,
            4000.0
        )
        // ±200ms 随机抖动，且不低于 1000ms
        val jittered = ((Math.random() - 0.5) * 400.0 + exponential).toLong()
        val backoff = if (jittered < 1000L) 1000L else jittered
        var delayMs = backoff
        // Rebuild passes wait at least 3000 ms, so attempt 4 (2800 ± 200) is raised to 3000.
        if (baseDelay > delayMs) delayMs = baseDelay
        // A sleep that would pass the deadline is cut to half the time left, with a minimum of 500
        // ms. For example, waitMs 1800 sleeps 900, so the loop wakes and reports the timeout.
        if (delayMs >= waitMs) {
            delayMs = (waitMs / 2).let { if (it < 500L) 500L else it }
        }
        delay(delayMs)
    }
}
