/*
 * Turns a two-argument callback into one of four forwarding actions, chosen by kind, with first
 * and second holding the context objects that kind casts to. Kinds 0 and 1 post the Boolean result
 * and Throwable to a main-thread handler. Kind 2 handles the result of a recovery attempt. Any
 * other kind reports remote video width and height, so a mismatch between kind and the stored
 * objects fails at the cast.
 */
package app.rtc3

import app.rtc4.CircuitRebuildTask
import app.rtc4.RemoteStreamPlayer
import app.rtc4.RoomPublishController
import app.rtc4.RtcCallCore

class ForwardingCallback(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?
) : (Any?, Any?) -> Any? {
    override fun invoke(firstArg: Any?, secondArg: Any?): Any {
        when (kind) {
            // Posts the boolean result to the main thread through the client's handler.
            0 -> {
                val client = first as WhipClient
                val callback = second as (Boolean) -> Unit
                val success = firstArg as Boolean?
                val error = secondArg as Throwable?
                client.mainHandler.post(
                    BooleanCallbackRunnable(callback, error, success)
                )
            }
            1 -> {
                val core = first as RtcCallCore
                val callback = second as (Boolean) -> Unit
                val success = firstArg as Boolean?
                val error = secondArg as Throwable?
                core.mainHandler.post(
                    BooleanCallbackRunnable(callback, error, success)
                )
            }
            // The recovery flag is cleared whatever the outcome, so another recovery can be
            // scheduled. A rebuild is posted only on true with no error while the controller is
            // not stopped.
            2 -> {
                val controller = first as RoomPublishController
                val core = second as RtcCallCore
                val success = firstArg as Boolean?
                val error = secondArg as Throwable?
                controller.recoveryScheduled.set(false)
                if (success == true && error == null && !controller.stopped.get()) {
                    core.mainHandler.post(
                        CircuitRebuildTask(controller, 0)
                    )
                }
            }
            else -> {
                val core = first as RtcCallCore
                val renderer = second as RemoteStreamPlayer
                val width = firstArg as Int
                val height = secondArg as Int
                core.onRemoteVideoSize(renderer.config.userId, width, height)
            }
        }
        return Unit
    }
}
