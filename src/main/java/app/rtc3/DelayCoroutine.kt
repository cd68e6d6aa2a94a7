/*
 * Thin suspending wrapper over delay, so cancelling the caller ends the wait early.
 */
package app.rtc3

import kotlinx.coroutines.delay

// 挂起等待指定毫秒数。
suspend fun delayCoroutine(ms: Long) {
    delay(ms)
}
