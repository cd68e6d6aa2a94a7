package app.notification

import io.flutter.plugin.common.MethodChannel

/** [MethodChannel.Result] for the `onNotificationTap` invoke. Unless Dart reports the tap as
 *  `"pending"`, the cached tap is cleared so it is not replayed. */
class TapInvokeResult: MethodChannel.Result {
    override fun success(result: Any?) {
        // Any reply other than "pending", including null, clears the cache.
        if (result != "pending") {
            NotificationPlugin.cachedTap = null
        }
    }

    /**
     * Errors and notImplemented leave cachedTap set, so a failed delivery stays cached.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        log("onNotificationTap error: $errorCode $errorMessage")
    }

    override fun notImplemented() {}
}
