package app.notification

/** Sends notification taps and actions to Dart over the shared plugin channel. */
object NotificationTapDispatcher {
    /** Builds the tap map (`actionIdentifier`, `title`, `body`, `payload`), caches it and, if a channel
     *  is attached, sends it to Dart. */
    fun dispatchTap(extras: Map<String, Any?>) {
        // The payload is the whole extras map, so it repeats title and body.
        val payload: Map<String, Any?> = extras
        val tap: Any = mapOf(
            "actionIdentifier" to "com.apple.UNNotificationDefaultActionIdentifier",
            "title" to (extras["title"] ?: ""),
            "body" to (extras["body"] ?: ""),
            "payload" to payload,
        )
        // Cached before the channel check, so a tap with no channel attached is kept, not lost.
        NotificationPlugin.cachedTap = tap
        val channel = NotificationPlugin.activeChannel ?: return
        // Posted to the main handler because channel calls must run on the main thread.
        NotificationPlugin.mainHandler.post {
            channel.invokeMethod("onNotificationTap", tap, TapInvokeResult())
        }
    }

    /** A new push token and its backend code, sent as getToken and flushPending send the cached one. */
    fun pushTokenToFlutter(actionType: Int, token: String) = notifyTapAction(actionType, token)

    /** Sends `onNotificationAction({"actionType", "notificationToken"})` to Dart; dropped if no
     *  channel is attached. */
    fun notifyTapAction(actionType: Int, token: String) {
        // Unlike taps, actions are never cached.
        val channel = NotificationPlugin.activeChannel ?: return
        NotificationPlugin.mainHandler.post {
            channel.invokeMethod(
                "onNotificationAction",
                mapOf("actionType" to actionType, "notificationToken" to token),
                TapInvokeResult(),
            )
        }
    }
}
