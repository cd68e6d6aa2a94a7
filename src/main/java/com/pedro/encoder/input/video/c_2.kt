package com.pedro.encoder.input.video

import app.webrtc.capture.ExternalVideoCapturer

/**
 * A one-argument callback whose body is picked by kind; first and second are the values it
 * captured, and each kind casts them to the types it expects, so a mismatched kind fails with
 * ClassCastException.
 */
class c_2(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : (Any?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            // Stop of an external video session (first: the WhipClient, second: the caller's
            // callback): the stop task's Boolean result is passed on.
            15 -> (second as (Boolean) -> Unit)(value as Boolean)
            // Start of an external video session (first: the caller's callback, second: the
            // VideoSourceController): the start succeeded when a capturer came back.
            16 -> (first as (Boolean) -> Unit)(value as ExternalVideoCapturer? != null)
            // Group stop of screen capture (first: the RtcCallCore, second: the stop callback):
            // a successful stop resets the capture profile, as RtcCallCore.stopScreenShare does,
            // and the result is passed on.
            17 -> {
                if (value as Boolean) (first as app.rtc4.RtcCallCore).resetCaptureProfile()
                (second as (Boolean) -> Unit)(value)
            }
            // Error report of a group call's remote player (first: the RtcCallCore, second: the
            // RemoteStreamPlayer): passed on to the call listener as a warning for that user.
            18 -> (first as app.rtc4.RtcCallCore).postWarning(
                "remote ${(second as app.rtc4.RemoteStreamPlayer).config.userId}: $value"
            )
            else -> throw IllegalStateException("c_2: unknown kind $kind")
        }
    }
}
