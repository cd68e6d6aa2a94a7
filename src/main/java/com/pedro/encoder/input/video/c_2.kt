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
            else -> throw IllegalStateException("c_2: unknown kind $kind")
        }
    }
}
