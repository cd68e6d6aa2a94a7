package app.rtc4

import app.rtc3.CallErrorCode
import app.rtc3.CallState

internal class StateChangeListener(
    private val owner: RtcCallCore,
    private val tag: Int
) : ((CallState, CallErrorCode) -> Unit) {
    override fun invoke(state: CallState, reason: CallErrorCode) {
        // Both tags take the same path to onCaptureStateChanged on this owner.
        when (tag) {
            0 -> owner.onCaptureStateChanged(state, reason)
            else -> owner.onCaptureStateChanged(state, reason)
        }
    }
}
