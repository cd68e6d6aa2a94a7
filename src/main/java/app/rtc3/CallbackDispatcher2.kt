/*
 * Runs the holder's readyCallback when kind is 0 and its plain callback otherwise, skipping null
 * callbacks.
 */
package app.rtc3

class CallbackDispatcher2(
    val holder: VideoSourceController,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        if (kind == 0) {
            holder.readyCallback?.onStateChanged()
        } else {
            holder.callback?.invoke()
        }
        return Unit
    }

}
