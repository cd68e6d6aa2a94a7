/*
 * A singleton links FCM to the app's notification and Flutter layers. init caches the application
 * context and two SharedPreferences handles. fetchInitialTokenIfNeeded asks FCM for a token, one
 * request at a time, and onToken caches the result in NotificationPlugin before handing it to
 * Flutter. Data messages go through onMessage to NotificationDispatcher, and tap intents through
 * handleIntent to NotificationTapDispatcher. onMessage drops data until init has run, so init, or
 * a method that calls it, must come first.
 */
package com.dorbevex.im.im_app.push

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging
import app.notification.NotificationPlugin
import app.notification.NotificationTapDispatcher
import notification.PushTokenHelper
import font.fallback.AppPrefs

/**
 * 单例。
 */
object PushHandler {

    private const val SCOPE = "PushHandler"

    /** 启动拉 token 防重入。 */
    @Volatile private var fetchInflight = false

    /**
     * Set once by init; while it is null, onMessage discards every message.
     */
    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        // The application context is kept rather than the caller's, so this process-wide object
        // holds no Activity.
        if (appContext == null) appContext = context.applicationContext
        // SharedPreferences 引用缓存。
        if (AppPrefs.appShared == null) {
            // Both handles are set only while appShared is null, so later calls reuse the first
            // ones.
            val app = context.applicationContext
            // The second name matches the file used by Flutter's shared_preferences plugin,
            // letting native code share values with Dart.
            AppPrefs.appShared = app.getSharedPreferences("app_shared", Context.MODE_PRIVATE)
            AppPrefs.flutterShared = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        }
    }

    /**
     * 拉取初始 FCM token；已在进行中则跳过。
     */
    fun fetchInitialTokenIfNeeded(context: Context) {
        init(context)
        if (fetchInflight){
            log("fetchInitialTokenIfNeeded skip — already inflight")
            return
        }
        fetchInflight = true
        log("fetchInitialTokenIfNeeded START")
        try {
            // The listener runs later and clears the flag first, so success, failure and an empty
            // result all allow the next fetch.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                fetchInflight = false
                if (task.isSuccessful) {
                    val token = task.result
                    // A null or empty result is only logged and never reaches onToken.
                    if (!token.isNullOrEmpty()) {
                        // Only the first 16 characters of the token are logged.
                        log("fetchInitialTokenIfNeeded SUCCESS token=${token.take(16)}…")
                        onToken(token, PushSource.FCM)
                    } else {
                        logWarn("fetchInitialTokenIfNeeded got empty token (FCM 可能不可达)")
                    }
                } else {
                    PushLog.w(
                        SCOPE,
                        "fetchInitialTokenIfNeeded FAILED: ${task.exception?.message}",
                        task.exception,
                    )
                }
            }
        } catch (t: Throwable) {
            // If the Firebase call throws, the listener never runs, so the flag is cleared here to
            // keep later fetches possible.
            fetchInflight = false
            logErr("fetchInitialTokenIfNeeded threw: ${t.message}", t)
        }
    }

    /**
     * appContext 必须已经 init 过，否则丢弃消息。
     */
    fun onMessage(data: Map<String, String>, source: PushSource) {
        log(
            "onMessage source=${source.name} keys=${data.keys.toList()} size=${data.size}",
        )
        val ctx = appContext
        if (ctx == null) {
            logWarn("onMessage drop: appContext null,PushHandler.init 还没调")
            return
        }
        // Dispatch errors are caught so one bad payload cannot crash the messaging callback.
        try {
            NotificationDispatcher.dispatch(ctx, data, source)
        } catch (t: Throwable) {
            logErr("dispatch failed: ${t.message}", t)
        }
    }

    /**
     * token 事件入口。
     * 顺序：
     *   1) NotificationPlugin.cachedToken + cachedSource 缓存；
     *   2) PushTokenHelper.pushTokenToFlutter 交给 Flutter。
     */
    fun onToken(token: String, source: PushSource) {
        log(
            "onToken source=${source.name} backendCode=${source.backendCode} " +
                "token=${token.take(16)}… len=${token.length}",
        )
        NotificationPlugin.cachedToken = token
        NotificationPlugin.cachedSource = source.backendCode
        // The backendCode, not the enum name, is what gets cached and sent to Flutter.
        PushTokenHelper.pushTokenToFlutter(source.backendCode, token)
    }

    /**
     * A notification's intent that brought MainActivity back (call and missed-call notifications
     * carry their push fields as extras): the extras go to Dart as a notification tap. An intent
     * without extras, such as the trampoline's, is left alone.
     */
    suspend fun handleIntent(context: Context, intent: Intent) {
        init(context)
        val extras = intent.extras ?: return
        if (extras.isEmpty) return
        log("handleIntent keys=${extras.keySet().toList()}")
        // Each extra key maps to its Bundle value with its type kept; for example, extras a=1 and
        // b="x" become {a=1, b=x}.
        NotificationTapDispatcher.dispatchTap(extras.keySet().associateWith { extras.get(it) })
    }

    /**
     * Every helper tags output with SCOPE, but the PushLog methods have empty bodies, so nothing
     * is printed.
     */
    private fun log(m: String) = PushLog.i(SCOPE, m)
    private fun logWarn(m: String) = PushLog.w(SCOPE, m)
    private fun logErr(m: String, e: Throwable? = null) = PushLog.e(SCOPE, m, e)
}
