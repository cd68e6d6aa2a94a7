/*
 * Receives FCM messages and tokens, logs them in detail through PushLog, and passes them to
 * PushHandler tagged as PushSource.FCM. handleIntent runs first for each delivered intent: it logs
 * the process importance and every extra, then lets the base class dispatch the intent to the
 * callbacks. onMessageReceived drops the message when NotificationDispatcher reports notifications
 * disabled. Otherwise it logs the metadata, the data entries and any notification block, then
 * initialises PushHandler and hands it the data map. onNewToken follows the same init-then-forward
 * order with the new token.
 */
package com.dorbevex.im.im_app.push.fcm

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dorbevex.im.im_app.push.NotificationDispatcher
import com.dorbevex.im.im_app.push.PushHandler
import com.dorbevex.im.im_app.push.PushLog
import com.dorbevex.im.im_app.push.PushSource
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AppFirebaseMessagingService : FirebaseMessagingService() {

   /** Collects the non-FCM-internal extras of a push bundle as strings. */
   private fun extractBusinessData(bundleGcm: Bundle?): Map<String, String>? {

       bundleGcm ?: return null
       val businessData = LinkedHashMap<String, String>()
       for (key in bundleGcm.keySet()) {
           if (key.startsWith("gcm.")) continue
           if (key.startsWith("google.")) continue
           if (key == "from") continue
           if (key == "collapse_key") continue
           val valObj = bundleGcm.get(key) ?: continue
           businessData[key] = valObj.toString()
       }
       return businessData
   }

   /** True when the bundle carries an FCM notification payload. */
   private fun hasNotificationParams(bundle: Bundle?): Boolean {
       if (bundle == null) return false
       return bundle.getString("gcm.notification.e") == "1" ||
           bundle.getString("gcm.n.e") == "1" ||
           bundle.getString("gcm.notification.title") != null ||
           bundle.getString("gcm.n.title") != null
   }

   override fun handleIntent(intent: Intent) {
       // An exception, or no entry for the main process, leaves processImportance null instead of
       // aborting handleIntent.
       val processImportance = runCatching {
           val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
           activityManager.runningAppProcesses
               ?.firstOrNull { it.processName == packageName }
               ?.importance
       }.getOrNull()
       log(
           "handleIntent action=${intent.action} processImportance=$processImportance" +
               " (FOREGROUND=100, FG_SERVICE=125, VISIBLE=200, BG_SERVICE=300, CACHED=400)"
       )
       val extras = intent.extras
       if (extras == null) {
           log("  extras=null")
       } else {
           log("  extras.keys=${extras.keySet().toList()} (size=${extras.size()})")
           for (key in extras.keySet()) {
               var text = extras.get(key)?.toString() ?: "null"
               // Values over 200 characters are cut to 200 plus a count of the rest; a
               // 250-character value logs as its first 200 characters, an ellipsis and (+50).
               if (text.length > 200) {
                   text = text.take(200) + "\u2026(+" + (text.length - 200) + ")"
               }
               log("    $key = $text")
           }
       }
       // The base class dispatches the intent to the callbacks below, so leaving out this call
       // would stop them from being invoked.
       super.handleIntent(intent)
   }

   override fun onCreate() {
       super.onCreate()
       log("onCreate \u2014 FCM service started")
   }

   override fun onMessageReceived(message: RemoteMessage) {
       log("onMessageReceived")
       // The disable check comes before any other work, so a suppressed message is neither logged
       // in detail nor forwarded.
       if (NotificationDispatcher.shouldDisableNotifications(applicationContext)) {
           log("onMessageReceived dropped: DISABLE_PUSH=true (early gate)")
           return
       }
       log(
           "onMessageReceived from=${message.from} messageId=${message.messageId}" +
               " sentTime=${message.sentTime} ttl=${message.ttl}" +
               " priority=${message.priority} originalPriority=${message.originalPriority}" +
               " collapseKey=${message.collapseKey} messageType=${message.messageType}"
       )
       log("  data.keys=${message.data.keys} size=${message.data.size}")
       super.onMessageReceived(message)
       for ((key, rawValue) in message.data) {
           var value = rawValue
           if (value.length > 200) {
               value = value.take(200) + "\u2026(+" + (value.length - 200) + ")"
           }
           log("    $key = $value")
       }
       val notification = message.notification
       if (notification != null) {
           log(
               "  notification(\u26a0\ufe0f \u540e\u7aef\u9001\u4e86 notification \u5b57\u6bb5, App \u540e\u53f0\u65f6 FCM SDK \u81ea\u52a8\u5c55\u793a\u901a\u77e5\u4e0d\u8c03\u672c\u56de\u8c03!) title=" +
                   notification.title + " body=" + notification.body +
                   " tag=" + notification.tag + " channelId=" + notification.channelId
           )
       }
       // PushHandler is initialised with the application context right before each call, since
       // this service can be the first code to run in its process.
       PushHandler.init(applicationContext)
       PushHandler.onMessage(message.data, PushSource.FCM)
   }

   override fun onNewToken(token: String) {
       super.onNewToken(token)
       // Only the first 16 characters and the length are logged, which keeps the full token out of
       // the log.
       PushLog.i(SCOPE, "onNewToken token=${token.take(16)}…(len=${token.length})")
       PushHandler.init(applicationContext)
       PushHandler.onToken(token, PushSource.FCM)
   }

   override fun onDeletedMessages() {
       super.onDeletedMessages()
       PushLog.w(SCOPE, "onDeletedMessages — server message queue overflowed, some messages dropped")
   }

   override fun onSendError(msgId: String, e: Exception) {
       super.onSendError(msgId, e)
       PushLog.w(SCOPE, "onSendError msgId=$msgId err=${e.message}")
   }

   companion object {
       private const val ACTION_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
       private const val SCOPE = "FCMService"

       private fun log(line: String) = PushLog.i(SCOPE, line)
       private fun logWarn(line: String) = PushLog.w(SCOPE, line)
   }
}
