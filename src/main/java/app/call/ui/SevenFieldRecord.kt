package app.call.ui

import app.channel2.RtcApiHolder

/**
 * Where the call screen's buttons send their changes: [publishPreview] runs a notification for
 * Dart (a CallEventAction or a LongPairCRecord) on the main thread, and [callEventSender] is the
 * RTC backend that mutes or unmutes the local camera. The rtc_sdk plugin sets it while attached to an
 * engine; while it is null the camera button changes only the preview.
 */
object SevenFieldRecord {
    @JvmField
    var callEventSender: RtcApiHolder? = null

    @JvmStatic
    fun publishPreview(action: () -> Any?) {
        PresentationState.runOnMainThread(action)
    }
}
