/*
 * Bridges a Flutter method channel to Android notification services. onMethodCall checks that a
 * context is attached, and handleMethodCall routes each method name to one of these: a preference
 * write, a NotificationManager query or cancel, a badge update or a permission request. The
 * companion object holds process-wide volatile state: the active channel and a cached token,
 * source and tap. flushPending replays that state when an engine attaches or when Dart calls
 * flushTasks. A permission request keeps its Result in pendingResult until
 * onRequestPermissionsResult or activity detachment answers it. Many method names simply reply
 * null on this platform.
 */
package app.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.camera.core.processing.h_2
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Flutter plugin on the `notification_sdk` channel: notification permission,
 * delivered-notification listing and cancelling, badge count and notification settings.
 */
class NotificationPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    ActivityAware, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Assigned in onAttachedToEngine and read in onDetachedFromEngine, so attachment must come
     * first or the read throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Stays null until engine attachment. While it is null, onMethodCall replies NO_CONTEXT, and
     * both preference helpers return null, so their callers' safe calls skip the write.
     */
    private var appContext: Context? = null
    /**
     * Present only while an activity is attached. handlePermissionRequest needs its activity to
     * show the system dialog and replies false without one.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * The single Result waiting for a POST_NOTIFICATIONS dialog answer. Every path that answers it
     * also clears it, so each Result gets one reply.
     */
    private var pendingResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        appContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CH)
        channel.setMethodCallHandler(this)
        // Publishing the channel in the companion lets static code reach Dart. It has to be set
        // before flushPending below, so that a cached tap finds a channel.
        NotificationPlugin.activeChannel = channel

        // Flush any tap/token that happened before engine was ready
        flushPending()

        // Posted to the main looper rather than run inline, so it runs after attachment has
        // returned.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // Registers AppForegroundObserver, which the push path reads to drop pushes while the app is open.
            h_2(2).run()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = appContext
        if (ctx == null) {
            result.error("NO_CONTEXT", "Plugin not attached", null)
            return
        }
        // Any Throwable from a handler becomes a HANDLER_ERROR reply carrying its message, so the
        // Dart future completes instead of the exception propagating.
        try {
            handleMethodCall(ctx, call, result)
        } catch (e: Throwable) {
            log("handle ${call.method} failed")
            result.error("HANDLER_ERROR", e.message, null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // The identity check keeps a newer engine's channel in place when an older engine detaches
        // later.
        if (NotificationPlugin.activeChannel === channel) NotificationPlugin.activeChannel = null
    }

    // ACTIVITY AWARE
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        // Registering here routes the dialog answer to onRequestPermissionsResult. Each detach
        // path removes the listener again.
        binding.addRequestPermissionsResultListener(this)
    }
    /**
     * pendingResult is kept here. After the activity is recreated, the listener is registered
     * again on reattach, so a later dialog answer can still complete the Dart call.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
    }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
    }
    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        // With no activity the dialog answer can no longer arrive here, so the waiting Dart call
        // is answered false rather than left open.
        pendingResult?.success(false)
        pendingResult = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Only the request code used by handlePermissionRequest is claimed. Returning false leaves
        // other codes to other listeners.
        if (requestCode != 11001) return false
        // Only one permission is requested, so the first grant result decides. An empty array, as
        // when the dialog is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        log("onRequestPermissionsResult granted=$granted")
        pendingResult?.success(granted)
        pendingResult = null
        return true
    }

    // MAIN DISPATCH
    private fun appPreferences(): SharedPreferences? =
        appContext?.getSharedPreferences("app_shared", Context.MODE_PRIVATE)

    /**
     * Two private preference files are used. app_shared holds language, badge count and the AES
     * secret; this one holds type, icon, sound and interruption level.
     */
    private fun settingsPreferences(): SharedPreferences? =
        appContext?.getSharedPreferences("notification_sdk_settings", Context.MODE_PRIVATE)

    private fun handleMethodCall(
        ctx: Context,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Unknown names reply notImplemented. Every branch shown replies directly, except
        // requestPermission, which may reply later.
        when (call.method) {

            "getPlatformVersion" ->
                result.success("Android ${Build.VERSION.RELEASE}")

            //PUSH TOKEN
            "getToken" -> {
                // Rather than returning a token, this replays the cached token and source through
                // NotificationTapDispatcher and replies null. Nothing is sent unless both are
                // cached, and disablePush clears them.
                val t = cachedToken
                val s = cachedSource
                if (t != null && s != null) {
                    NotificationTapDispatcher.notifyTapAction(s, t)
                }
                result.success(null)
            }

            "showingSystemForegroundBanner" -> result.success(null)
            "requestPermission" -> handlePermissionRequest(ctx, result)
            "playSystemNotificationSound" -> result.success(null)
            "getDeliveredNotifications" -> result.success(getDeliveredNotificationsList(ctx))
            "cancelNotification" -> {
                @Suppress("UNCHECKED_CAST")
                cancelNotificationById(ctx, call.argument<String>("id"))
                result.success(null)
            }
            "cancelAllNotifications" -> {
                NotificationManagerCompat.from(ctx).cancelAll()
                result.success(null)
            }
            "getIosNotificationSettings" ->
                result.success(null)
            "prepareNotificationAssets" ->
                result.success(null)
            "setLanguage" -> {
                // Without a context the safe calls make this write a silent no-op, but the reply
                // is still success. The same holds for the other preference setters.
                appPreferences()?.edit()
                    ?.putString("currentLanguage", call.argument<String>("languageCode"))
                    ?.apply()
                result.success(null)
            }
            "getLanguage" ->
                result.success(appPreferences()?.getString("currentLanguage", null))
            "setNotificationType" -> {
                // getNotificationType falls back to soundVibrate when nothing is stored. A null
                // argument removes the key, because SharedPreferences treats putString with null
                // as a removal.
                settingsPreferences()?.edit()
                    ?.putString("notificationType", call.argument<String>("notificationType"))
                    ?.apply()
                result.success(null)
            }
            "getNotificationType" ->
                result.success(
                    settingsPreferences()?.getString("notificationType", "soundVibrate")
                )
            "playSoundCustomer", "playSoundAsset" ->
                result.success(null)
            "setDefaultNotificationIcon" -> {
                settingsPreferences()?.edit()
                    ?.putString("defaultIcon", call.argument<String>("path"))
                    ?.apply()
                result.success(null)
            }
            "resetDefaultNotificationIcon" -> {
                // Removing the key, rather than writing an empty value, leaves the default absent.
                settingsPreferences()?.edit()?.remove("defaultIcon")?.apply()
                result.success(null)
            }
            "setDefaultNotificationSound" -> {
                settingsPreferences()?.edit()
                    ?.putString("defaultSound", call.argument<String>("path"))
                    ?.apply()
                result.success(null)
            }
            "resetDefaultNotificationSound" -> {
                settingsPreferences()?.edit()?.remove("defaultSound")?.apply()
                result.success(null)
            }
            "setDefaultInterruptionLevel" -> {
                settingsPreferences()?.edit()
                    ?.putString("defaultInterruptionLevel", call.argument<String>("level"))
                    ?.apply()
                result.success(null)
            }
            "setBadgeCount" -> {
                // A count sent as any Number is truncated to Int, so 3.7 becomes 3. A missing
                // count becomes 0.
                val count: Int = call.argument<Number>("count")?.toInt() ?: 0
                // runCatching keeps a launcher without badge support from failing the call; the
                // outcome is only logged.
                val applied = runCatching { ShortcutBadger.applyCount(ctx, count) }
                log(
                    "setBadgeCount=$count ShortcutBadger.applyCount \u2192 success=${applied.getOrNull()}" +
                        " exception=${applied.exceptionOrNull()?.message}"
                )

                // getBadgeFromExtension returns this stored value, and it is saved even when the
                // badger call failed.
                appPreferences()?.edit()?.putInt("badgeCount", count)?.apply()

                // Before API 33, posting needs no runtime permission. From 33 on, the refresh
                // notification is skipped unless POST_NOTIFICATIONS is granted, while the stored
                // count still updates.
                val hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

                if (hasPermission) {
                    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // IMPORTANCE_MIN with no sound or vibration keeps the refresh quiet, and
                    // setShowBadge lets launchers read its number.
                    val silentCh = NotificationChannel(
                        BADGE_CH_ID, BADGE_CH_NAME, NotificationManager.IMPORTANCE_MIN
                    ).apply {
                        setShowBadge(true)
                        enableVibration(false)
                        setSound(null, null)
                    }
                    // Recreating an existing channel only updates its name and description, so it
                    // is created only when absent. Otherwise the object built above is discarded.
                    if (nm.getNotificationChannel(BADGE_CH_ID) == null) {
                        nm.createNotificationChannel(silentCh)
                    }

                    val compat = NotificationManagerCompat.from(ctx)
                    try {
                        // Posts a notification carrying count as its number, which launchers can
                        // show as a badge. The tag and id pair identify it for the cancel below.
                        compat.notify(
                            "__sdk_badge_refresh__",
                            BADGE_NOTIF_ID,
                            NotificationCompat.Builder(ctx, BADGE_CH_ID)
                                .setSmallIcon(android.R.drawable.stat_notify_chat)
                                .setContentTitle("")
                                .setContentText("")
                                .setPriority(NotificationCompat.PRIORITY_MIN)
                                .setShowWhen(false)
                                .setAutoCancel(true)
                                .setSilent(true)
                                .setNumber(count)
                                .build(),
                        )
                        // The cancel runs on a later main-looper turn rather than straight after
                        // the post. runCatching swallows a failed cancel.
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            runCatching {
                                compat.cancel("__sdk_badge_refresh__", BADGE_NOTIF_ID)
                            }
                        }
                        log("notifyBadgeRefresh: setNumber=$count \u2192 notify+cancel \u5360\u4f4d\u901a\u77e5")
                    } catch (e: Exception) {
                        log("notifyBadgeRefresh failed: ${e.message}")
                    }
                }

                result.success(null)
            }
            "getBadgeFromExtension" -> {
                // Falls back to 0 both when no count was saved and when there is no context.
                result.success(appPreferences()?.getInt("badgeCount", 0) ?: 0)
            }
            "getAppGroupIdentifier" ->
                result.success(null)
            "setAppGroupIdentifier" ->
                result.success(null)
            "saveDefaultNotificationAssetsToPlist" ->
                result.success(null)
            "copyAssetToSharedDirectory" ->
                result.success(null)
            "cancelNotificationsByTag" -> {
                cancelNotificationsByPayloadTag(
                    ctx,
                    call.argument<String>("tagKey"),
                    call.argument<String>("tagValue"),
                )
                result.success(null)
            }
            "configureNotificationActions" ->
                result.success(null)
            "configurePayloadKeyMapping" ->
                result.success(null)

            // ── AES SECRET ──────
            "setAesSecret" -> {
                // A null argument removes the key, as with the other string setters.
                appPreferences()?.edit()
                    ?.putString("aesSecret", call.argument<String>("aesSecret"))
                    ?.apply()
                result.success(null)
            }
            "enablePush" -> {
                // DISABLE_PUSH lives in a separate notificationPreferences file. Enabling removes
                // the key rather than writing false.
                appContext?.getSharedPreferences("notificationPreferences", Context.MODE_PRIVATE)
                    ?.edit()?.remove("DISABLE_PUSH")?.apply()
                result.success(null)
            }
            "disablePush" -> {
                // Clearing the cached token and source stops getToken and flushPending from
                // replaying them after push is disabled.
                cachedToken = null
                cachedSource = null
                appContext?.getSharedPreferences("notificationPreferences", Context.MODE_PRIVATE)
                    ?.edit()?.putBoolean("DISABLE_PUSH", true)?.apply()
                result.success(null)
            }

            "flushTasks" -> {
                // Lets Dart trigger the same replay that engine attachment performs.
                flushPending()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    // HELPERS: delivered-notification list
    private fun getDeliveredNotificationsList(ctx: Context): ArrayList<Any> {
        // Builds one map per active notification, holding a composite id, the tag, the post time
        // and a payload of listed extras. cancelNotification accepts that id back.
        val list = ArrayList<Any>()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val active: Array<out android.service.notification.StatusBarNotification> =
            nm.getActiveNotifications()
        for (sbn in active) {
            val notification: android.app.Notification = sbn.getNotification()
            val extras = notification.extras

            // extra fields
            val payloadMap = LinkedHashMap<String, Any>()
            // Only these keys are copied, and absent or null values are skipped.
            val fields = listOf("notification_type", "chat_id", "chat_idx", "msg_id", "msg_typ", "sender_id", "delete_id", "edit_id", "workspace_id", "transaction_id", "rtc_channel_id", "isCall", "stopCall")
            for (k in fields) {
                if (extras.containsKey(k)) {
                    val v: Any? = extras.get(k)
                    if (v != null) {
                        // Types the channel codec can send pass through unchanged. Anything else,
                        // such as a Bundle, is sent as its toString text.
                        if (v is Int || v is Long || v is Boolean || v is Double || v is Float || v is String) {
                            payloadMap[k] = v
                        } else {
                            payloadMap[k] = v.toString()
                        }
                    }
                }
            }

            // The id joins the tag and numeric id with a pipe, using an empty tag when there is
            // none. For example, tag null and id 7 give "|7".
            list.add(
                mapOf(
                    "id" to (sbn.getTag() ?: "") + "|" + sbn.getId(),
                    "tag" to sbn.getTag(),
                    "postTime" to sbn.getPostTime(),
                    "payload" to payloadMap,
                )
            )
        }
        return list
    }

    // HELPERS
    private fun cancelNotificationById(ctx: Context, id: String?) {
        // A missing id makes this a no-op.
        if (id == null) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Splits at the first pipe. An empty tag becomes null and a non-numeric id becomes 0, so
        // "|7" cancels tag null, id 7.
        val sep = id.indexOf('|')
        if (sep >= 0) {
            val tag = id.substring(0, sep).takeIf { it.isNotEmpty() }
            val notifId = id.substring(sep + 1).toIntOrNull() ?: 0
            nm.cancel(tag, notifId)
        } else {
            // Without a pipe, the whole string is the tag and its hashCode is the numeric id. For
            // example, "a" gives tag "a" and id 97.
            val tag = id
            nm.cancel(tag, tag.hashCode())
        }
    }

    private fun cancelNotificationsByPayloadTag(ctx: Context, tagKey: String?, tagValue: String?) {
        // A null key or value makes this a no-op.
        if (tagKey == null || tagValue == null) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only String extras can match. A value stored as another type makes getString return
        // null, so it never equals tagValue.
        nm.getActiveNotifications().forEach { sbn ->
            if (sbn.notification.extras.getString(tagKey) == tagValue) {
                nm.cancel(sbn.tag, sbn.id)
            }
        }
    }

    private fun handlePermissionRequest(ctx: Context, result: MethodChannel.Result) {
        // From API 33 the runtime permission decides. Earlier versions only report whether
        // notifications are enabled, with no dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
                result.success(true)
                return
            }
            val activity = activityBinding?.activity
            if (activity == null) {
                result.success(false)
                return
            }
            // A request still waiting is answered false before it is replaced, so no earlier Dart
            // call is left without a reply.
            pendingResult?.success(false)
            pendingResult = result
            // The answer arrives later through onRequestPermissionsResult, which checks for this
            // same request code.
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 11001,
            )
        } else {
            result.success(NotificationManagerCompat.from(ctx).areNotificationsEnabled())
        }
    }

    // STATICS
    companion object {
        private const val CH = "notification_sdk"
        private const val BADGE_CH_ID = "BADGE_REFRESH"
        private const val BADGE_CH_NAME = "Badge Refresh"
        private const val BADGE_NOTIF_ID = 12246240
        /**
         * A main-looper handler for companion code, which may be called from any thread.
         */
        internal val mainHandler = Handler(Looper.getMainLooper())

        /**
         * These are volatile because they are written from method calls and read by flushPending
         * from whatever thread calls it.
         */
        @Volatile var activeChannel: MethodChannel? = null
        @Volatile var cachedToken: String?          = null
        @Volatile var cachedSource: Int?            = null
        /**
         * Typed Any so the cached tap is sent to Dart unchanged.
         */
        @Volatile var cachedTap:Any?        = null

        /** Delivers a cached token and a cached tap once a channel is available. */
        fun flushPending() {
            // Each field is read once into a local, so a concurrent clear between the null check
            // and the use cannot pass null on.
            val token = cachedToken
            val source = cachedSource
            val tap: Any? = cachedTap
            log("flushPending: cachedToken=${token != null} cachedSource=$source cachedTap=${tap != null}")

            if (token != null && source != null) {
                NotificationTapDispatcher.notifyTapAction(source, token)
            }
            if (tap != null) {
                // With no active channel the tap stays cached for the next flush.
                val ch = activeChannel
                // Posted to the main looper because method channel calls must run on the platform
                // thread.
                // The same call as a warm tap; FlushPendingResult clears the cached tap once Dart takes it.
                if (ch != null) mainHandler.post { ch.invokeMethod("onNotificationTap", tap, FlushPendingResult()) }
            }
        }
    }
}
