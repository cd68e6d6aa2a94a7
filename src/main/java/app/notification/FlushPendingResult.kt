package app.notification

import io.flutter.plugin.common.MethodChannel

/** [MethodChannel.Result] for the flushed pending `onNotificationTap` invoke.
 *  Same shape as [TapInvokeResult], with its own error message. */
class FlushPendingResult: MethodChannel.Result {
    override fun success(result: Any?) {
        // Null or any reply other than "pending" clears the cached tap.
        if (result != "pending") {
            NotificationPlugin.cachedTap = null
        }
    }

    /**
     * Errors leave cachedTap set, so the tap can still be sent again.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        log("flushPending onNotificationTap error: $errorCode $errorMessage")
    }

    override fun notImplemented() {}
}
