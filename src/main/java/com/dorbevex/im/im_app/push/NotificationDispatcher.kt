package com.dorbevex.im.im_app.push

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.notification.AppForegroundObserver

import badge.BadgeCountException
import badge.BadgeCounter

import app.channel2.SystemIncomingCall

import app.call.ui2.CallManager
import app.call.ui2.TelecomCallManager

import com.dorbevex.im.im_app.MainActivity
import com.dorbevex.im.im_app.push.avatar.AvatarGenerator
import com.dorbevex.im.im_app.push.call.CallChannelCache
import com.dorbevex.im.im_app.push.call.CallOfflineActionHandlerImpl
import com.dorbevex.im.im_app.push.call.CallPushStore
import com.dorbevex.im.im_app.push.call.CallSignalingNative
import com.dorbevex.im.im_app.push.call.CallSignatureSeeds
import com.dorbevex.im.im_app.push.call.NotificationCallService
import com.dorbevex.im.im_app.push.call.PendingCall
import com.dorbevex.im.im_app.push.config.SharedConfig
import com.dorbevex.im.im_app.push.storage.ChatObject
import com.dorbevex.im.im_app.push.storage.SharedPushStore
import com.dorbevex.im.im_app.push.util.DecryptUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.umiteam.app.R

import app.media3.Localizer

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import permission.PermissionCompat

// 推送分发：明文来电 / 非密文 delta（撤回、已读、来电变更）/ 密文消息解密 → 过滤 → 写回 chat → 展示通知
object NotificationDispatcher {

    private const val SCOPE = "Dispatcher"
    // notification_type == "2" 不计未读
    private const val _kVideoMode = "2"
    private const val PRIVATE_CHAT_PREVIEW_KEY = "privateChatPreview"
    private const val GROUP_CHAT_PREVIEW_KEY   = "groupChatPreview"
    private const val NOTIF_SETTINGS_CACHE_KEY  = "notif_settings_cache"
    // 角标刷新占位通知专用 tag / ID（避免与正常通知碰撞）
    private const val BADGE_REFRESH_TAG = "__badge_refresh__"
    private const val BADGE_REFRESH_ID = 765390

    private fun log(msg: String)      = PushLog.i(SCOPE, msg)
    private fun logWarn(msg: String)  = PushLog.w(SCOPE, msg)

    // 刷新桌面角标：先直接设角标数，再发一条占位通知（setNumber）并立即取消
    private fun notifyBadgeRefresh(context: Context, totalUnread: Int) {
        val applyResult = runCatching {
            var applied = false
            try {
                BadgeCounter.applyCountOrThrow(context, totalUnread)
                applied = true
            } catch (_: BadgeCountException) {
            }
            applied
        }
        log("  notifyBadgeRefresh ShortcutBadger.applyCount($totalUnread) → success=${applyResult.getOrNull()} exception=${applyResult.exceptionOrNull()?.message}")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            PermissionCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            log("")
            return
        }
        val nm = NotificationManagerCompat.from(context)
        val builder = NotificationCompat.Builder(context, "BADGE_REFRESH")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("")
            .setContentText("")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setShowWhen(false)
            .setSilent(true)
            .setAutoCancel(true)
            .setNumber(totalUnread)
        try {
            nm.notify(BADGE_REFRESH_TAG, BADGE_REFRESH_ID, builder.build())
            Handler(Looper.getMainLooper()).post(RunnableDispatch(nm, 0))
            log("  notifyBadgeRefresh: 占位通知 setNumber=$totalUnread → notify+cancel")
        } catch (e: Exception) {
            logWarn("${e.message}")
        }
    }

    /** The posted half of notifyBadgeRefresh ([RunnableDispatch] kind 0): removes the placeholder. */
    @JvmStatic
    fun dispatch(nm: NotificationManagerCompat) {
        nm.cancel(BADGE_REFRESH_TAG, BADGE_REFRESH_ID)
    }

    // 读 notificationPreferences.DISABLE_PUSH 总开关
    internal fun shouldDisableNotifications(context: Context): Boolean {
        return context.getSharedPreferences("notificationPreferences", Context.MODE_PRIVATE)
            .getBoolean("DISABLE_PUSH", false)
    }

    private fun shouldBlockNotification(context: Context, chatIdStr: String): Boolean {
        if (!isChatLocked(context, chatIdStr)) return false
        val chatId = chatIdStr.toIntOrNull()
        val chat = chatId?.let { SharedPushStore.chatObject(it) }
        val notificationEnable = if (chat != null) {
            chat.isNotificationEnable
        } else {
            val myUid = SharedPushStore.uid().orEmpty()
            if (myUid.isEmpty()) return false
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("flutter.${myUid}_NOTIFICATION_ENABLED", true)
        }
        return !notificationEnable
    }

    private fun shouldShowPreview(context: Context): Boolean {
        if (SharedPushStore.isScreenLocked) return true
        val myUid = SharedPushStore.uid().orEmpty()
        if (myUid.isEmpty()) return false

        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        if (prefs.getBoolean("flutter.${myUid}_FORCE_LOCK_SCREEN", false)) return true
        val timeoutTimestamp = prefs.getLong("flutter.${myUid}_SCREEN_TIMEOUT_TIMESTAMP", 0L)
        if (timeoutTimestamp == 0L) return false
        val screenTimeoutPeriodMs = prefs.getLong("flutter.${myUid}_SCREEN_TIMEOUT_PERIOD", 0L)
        if (screenTimeoutPeriodMs == 0L) return false
        return System.currentTimeMillis() >= timeoutTimestamp + screenTimeoutPeriodMs
    }

    private fun getLockedMessageText(context: Context): String {
        val localized = Localizer.localize("")
        if (localized != "") return localized
        val langCode = SharedPushStore.currentLanguage().lowercase(Locale.ROOT)
        val lang = langCode.split("_", "-").first()
        // 按语言代码的哈希分组挑选文案，未匹配时回落中文
        return when (lang.hashCode()) {
            3241 -> if (lang == "") "You have a new message" else "你有一条新消息"
            3383, 3398 -> if (lang == "") "新しいメッセージがあります" else "你有一条新消息"
            3426 -> if (lang == "") "" else "你有一条新消息"
            else -> "你有一条新消息"
        }
    }

    private fun getMessagePreviewHiddenText(): String {
        val localized = Localizer.localize("")
        if (localized != "") return localized
        val langCode = SharedPushStore.currentLanguage().lowercase(Locale.ROOT)
        if (langCode.startsWith("", false)) return "You received a new message"
        if (langCode.startsWith("", false) || langCode.startsWith("", false)) {
            return "新しいメッセージを受信しました"
        }
        if (langCode.startsWith("", false)) return ""
        if (langCode.startsWith("zh_hant", false) || langCode.startsWith("zh-hant", false)) {
            return "你收到了一條新訊息"
        }
        return "你收到了一条新消息"
    }

    private fun isChatLocked(context: Context, chatIdStr: String): Boolean {
        val chatId = chatIdStr.toIntOrNull()
        if (chatId != null) {
            val chat = SharedPushStore.chatObject(chatId)
            if (chat != null && chat.locked) return true
            val myUid = SharedPushStore.uid().orEmpty()
            if (myUid.isEmpty()) return false
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val notifJson = prefs.getString("flutter.${myUid}_CHAT_NOTIFICATION_KEY", null) ?: return false
            try {
                val entry = JSONObject(notifJson).optJSONObject(chatIdStr)
                if (entry != null && entry.optInt("isChatLocked", 0) == 1) return true
            } catch (_: Exception) {}
        }
        return false
    }

    // at_user 可能是 Map JSON（uid → 昵称）或 List JSON（含 user_id/uid、nickname/username、role）
    private fun parseAtUsers(atUserRaw: String?): Map<String, String> {
        val empty = emptyMap<String, String>()
        if (atUserRaw.isNullOrEmpty()) return empty
        try {
            val obj = JSONObject(atUserRaw)
            return buildMap {
                val mapKeys = obj.keys()
                while (mapKeys.hasNext()) {
                    val k = mapKeys.next()
                    put(k, obj.optString(k, ""))
                }
            }
        } catch (_: Exception) {
            try {
                val arr = JSONArray(atUserRaw)
                return buildMap {
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        val uid = when {
                            item.has("user_id") -> item.optInt("user_id", -1).toString()
                            item.has("uid")     -> item.optInt("uid", -1).toString()
                            else -> continue
                        }
                        if (uid == "-1") continue
                        val role = item.optInt("role", 0)
                        val name = item.optString("nickname", "").ifEmpty { item.optString("username", "") }
                        // role == 3（全体成员）记为 "0"
                        val key = if (role == 3) "0" else uid
                        put(key, name)
                    }
                }
            } catch (_: Exception) {
                return empty
            }
        }
    }

    private fun isAtMentionForCurrentUser(atUserMap: Map<String, String>): Boolean {
        if (atUserMap.isEmpty()) return false
        if (atUserMap.containsKey("0")) return true
        val myUid = SharedPushStore.uid().orEmpty()
        return myUid.isNotEmpty() && atUserMap.containsKey(myUid)
    }

    private fun replaceMentions(text: String, atMapUsers: Map<String, String>): String {
        if (text.isEmpty()) return text
        return Regex("").replace(text) { match ->
            val uid = match.groupValues[1].trim()
            val nickname = atMapUsers[uid].orEmpty()
            val name = if (nickname.length > 10) nickname.take(10) else nickname
            "@$name:"
        }
    }

    private fun shouldHideMessagePreview(context: Context, isGroup: Boolean): Boolean {
        val cacheJson = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.$NOTIF_SETTINGS_CACHE_KEY", null) ?: return false
        return try {
            val key = if (isGroup) GROUP_CHAT_PREVIEW_KEY else PRIVATE_CHAT_PREVIEW_KEY
            JSONObject(cacheJson).optBoolean(key, true).not()
        } catch (e: Exception) {
            logWarn("${e.message}")
            false
        }
    }

    private fun computeUnreadDelta(
        msgTyp: Int?,
        chatIdx: Int,
        chat: ChatObject?,
        notificationType: String,
        isWorkspace: Boolean,
    ): Int {
        if (msgTyp != null && msgTyp > 10000) return 0
        if (notificationType == _kVideoMode) return 0
        // 工作台消息（msgTyp == 63）不计未读
        if (isWorkspace) return 0
        if (chat != null && chat.isWorkspace) return 0
        // chatIdx <= chat.msgIdx → 已计过 → 不计未读
        if (chat != null && chatIdx > 0 && chat.msgIdx >= chatIdx) return 0
        // 锁定 chat 不计未读
        if (chat != null && chat.locked) return 0
        return 1
    }

    private fun disconnectTelecomCall(rtcChannelId: String) {
        if (rtcChannelId.isEmpty()) return
        val conn = CallManager.findCall(rtcChannelId)
        if (conn == null) {
            log("撤销来电: Telecom 无此连线（未报过或已收），跳过 callId=$rtcChannelId")
            return
        }
        log("撤销来电: 断开 Telecom 连线 callId=$rtcChannelId")
        CallManager.endingCallIds.add(rtcChannelId)
        conn.endCall(DisconnectCause.LOCAL)
    }

    private fun findLastKnownChatIconPath(context: Context, chatIdStr: String): String? {
        val myUid = SharedPushStore.uid().orEmpty()
        if (myUid.isEmpty()) return null
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val json = prefs.getString("flutter.${myUid}_ANDROID_CHAT_ICON_KEY", null) ?: return null
        try {
            val map: Map<String, String> = Gson().fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
            map[chatIdStr]?.let { return "/$it" }
        } catch (_: Exception) {}
        return null
    }

    private fun getCompanyIconPath(context: Context, workspaceId: String): String? {
        val myUid = SharedPushStore.uid().orEmpty()
        if (myUid.isEmpty()) return null
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val json = prefs.getString("flutter.${myUid}_ANDROID_COMPANY_ICON_KEY", null) ?: return null
        try {
            val map: Map<String, String> = Gson().fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
            map[workspaceId]?.let { return "/$it" }
        } catch (_: Exception) {}
        return null
    }

    private fun msgInfoValue(raw: Any?): Map<String, Any?>? {
        when (raw) {
            is Map<*, *> -> {
                return raw.entries.mapNotNull { (k, v) ->
                    (k as? String)?.let { it to v }
                }.toMap()
            }
            is String -> return runCatching {
                val obj = JSONObject(raw)
                buildMap<String, Any?> {
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        put(k, obj.get(k))
                    }
                }
            }.getOrNull()
            else -> return null
        }
    }

    private fun intValue(value: Any?): Int? {
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.toInt()
            else -> null
        }
    }

    private fun albumBodyFromMsgInfo(raw: Any?, defaultBody: String): String? {
        val info = msgInfoValue(raw) ?: return null
        val imageCount = intValue(info["image_count"]) ?: 0
        val videoCount = intValue(info["video_count"]) ?: 0
        return when {
            imageCount > 0 && videoCount == 0 -> "" + Localizer.localize("", imageCount.toString())
            videoCount > 0 && imageCount == 0 -> "" + Localizer.localize("", videoCount.toString())
            else -> defaultBody
        }
    }

    private fun formatAlbumBody(dataMap: Map<String, Any?>): String? {
        val defaultBody = "" + Localizer.localize("")
        val count = intValue(dataMap["count"])
        val type = intValue(dataMap["type"])
        if (count != null && type != null) {
            if (type == 1) return "" + Localizer.localize("", count.toString())
            if (type == 2) return "" + Localizer.localize("", count.toString())
        } else {
            albumBodyFromMsgInfo(dataMap["msg_info"], defaultBody)?.let { return it }
            val albumList = dataMap["albumList"] as? List<*> ?: return null
            if (albumList.isNotEmpty()) {
                val mimeTypes = albumList.mapNotNull { (it as Map<*, *>)["mimeType"] as? String }.toSet()
                if (mimeTypes.size == 1) {
                    val typeKey = if (mimeTypes.first() != "image") "" else ""
                    return "" + Localizer.localize(typeKey, albumList.size.toString())
                }
            }
        }
        return defaultBody
    }

    private fun processText(
        context: Context,
        msgTyp: Int,
        dataMap: Map<String, Any?>,
        senderName: String?,
        atUserMap: Map<String, String>,
        isGroup: Boolean,
    ): String? {
        if (shouldShowPreview(context)) return getLockedMessageText(context)
        val prefix = if (isGroup && !senderName.isNullOrEmpty()) "$senderName: " else ""
        return when (msgTyp) {
            15 -> {
                val nickName = dataMap["nick_name"] as? String
                if (!nickName.isNullOrEmpty()) prefix + "" + nickName else null
            }
            49 -> prefix + Localizer.localize("")
            24, 4 -> prefix + "" + Localizer.localize("")
            25 -> prefix + "" + Localizer.localize("")
            2 -> prefix + "" + Localizer.localize("")
            3 -> "" + Localizer.localize("")
            5 -> prefix + Localizer.localize("")
            6 -> {
                val fileName = dataMap["file_name"] as? String
                if (fileName.isNullOrEmpty()) null else prefix + "" + fileName
            }
            7 -> "" + Localizer.localize("")
            8 -> formatAlbumBody(dataMap)?.let { prefix + it }
            else -> null
        }
    }

    private fun positiveIdOrNull(value: String): String? {
        val id = value.toIntOrNull()
        if (id != null && id > 0) return id.toString()
        return null
    }

    private fun buildPayloadJson(
        notificationType: String,
        chatId: String,
        chatIdx: Int,
        transactionId: String,
        workspaceId: String,
        threadId: String,
        threadName: String,
    ): String {
        val obj = JSONObject()
            .put("notification_type", notificationType)
            .put("chat_id", chatId)
            .put("chat_idx", chatIdx)
            .put("transaction_id", transactionId)
            .put("workspace_id", workspaceId)
        if (threadId.isNotEmpty()) obj.put("thread_id", threadId)
        if (threadName.isNotEmpty()) obj.put("thread_name", threadName)
        return obj.toString()
    }

    private fun mapChannelId(channelId: String, sound: String, msgTyp: Int?): String {
        if (!channelId.startsWith("SILENCE_", true) && !sound.contains("empty", false)) {
            return "push_notification_default"
        }
        return "push_notification_silent"
    }

    // notification_type=5 且无 cipher_data 的明文来电
    private fun startPlainIncomingCall(context: Context, data: Map<String, String>) {
        val rtcChannelId = data["rtc_channel_id"].orEmpty()
        if (rtcChannelId.isEmpty()) {
            logWarn("step 1.6 明文来电放弃 —— rtc_channel_id 为空")
            return
        }
        val callerId = data["sender_id"]?.let { positiveIdOrNull(it) }
            ?: data["caller"]?.let { positiveIdOrNull(it) }
            ?: ""
        val sender = data["sender_name"]?.takeIf { it.isNotEmpty() }
            ?: data["caller"]?.takeIf { it.isNotEmpty() }
            ?: ""

        if (CallChannelCache.isCanceled(rtcChannelId)) {
            logWarn("step 1.6 明文来电: isCancelFaster=true (rtcChannelId=$rtcChannelId) → drop")
            return
        }

        val chatId = data["chat_id"].orEmpty()
        val payloadIconPath = data["icon_path"] ?: data["icon"]
        val resolvedIconPath = if (payloadIconPath != null && payloadIconPath.isNotEmpty() && payloadIconPath != "icon") {
            isLocalIconPresent(payloadIconPath, context) ?: findLastKnownChatIconPath(context, chatId)
        } else {
            findLastKnownChatIconPath(context, chatId)
        }
        val extras = Bundle().apply {
            putString("title", data["title"].orEmpty())
            putString("body", data["body"].orEmpty())
            putString("notification_type", "5")
            putString("chat_id", chatId)
            putString("rtc_channel_id", rtcChannelId)
            putString("icon", resolvedIconPath ?: payloadIconPath ?: "icon")
            data["transaction_id"]?.let { putString("transaction_id", it) }
            data["is_call_invite"]?.let { putString("is_call_invite", it) }
            data["start_time"]?.let { putString("start_time", it) }
            data["caller"]?.let { putString("caller", it) }
            data["rtc_session_id"]?.let { putString("rtc_session_id", it) }
            data["mode"]?.let { putString("mode", it) }
            data[""]?.let { putString("", it) }
            data["mute"]?.let { putString("mute", it) }
            data["notification_priority"]?.let { putString("notification_priority", it) }
            data["notification_default"]?.let { putString("notification_default", it) }
        }

        val sessionId = data["rtc_session_id"].orEmpty()
        val isVideo = data["mode"] == _kVideoMode
        val chatIdInt = chatId.toIntOrNull() ?: 0
        val callCategory = data[""]?.toIntOrNull() ?: 1
        val remark = data["remark"].orEmpty()
        val invitedAt = data["invited_at"]?.toLongOrNull() ?: 0L
        val expiredAt = data["expired_at"]?.toLongOrNull() ?: 0L
        val callOption = data[""]?.toIntOrNull() ?: 0
        CallPushStore.offer(
            PendingCall(
                rtcChannelId, sessionId, callerId, sender, isVideo, chatIdInt, callCategory,
                remark, invitedAt, expiredAt, callOption
            )
        )

        // Dart 端已监听时交由其处理
        if (CallPushStore.hasListener()) {
            log("step 1.6 明文来电: Dart 就绪 → 交给 Telecom 那条路，原生不响铃不发通知 rtcChannelId=$rtcChannelId chatId=$chatId mode=${data["mode"]}")
            return
        }

        CallManager.offlineActionHandler = CallOfflineActionHandlerImpl(context.applicationContext)
        val isVideoCall = data["mode"] == _kVideoMode
        var reported = false
        if (rtcChannelId.isNotEmpty()) {
            if (CallManager.appContext == null) CallManager.appContext = context.applicationContext
            val alreadyPending = synchronized(CallManager) { rtcChannelId in CallManager.pendingCallIds }
            if (!alreadyPending) {
                val telecomCallManager = TelecomCallManager(context.applicationContext)
                if (telecomCallManager.telecomManager != null) {
                    val result = runCatching {
                        telecomCallManager.reportIncomingCall(
                            SystemIncomingCall(rtcChannelId, sender, callerId, isVideoCall, null)
                        )
                    }
                    if (result.exceptionOrNull() == null) {
                        reported = synchronized(CallManager) { rtcChannelId in CallManager.pendingCallIds }
                    }
                }
            }
        }
        log("step 1.6 明文来电: Dart 未就绪 → 直报 Telecom reported=$reported$rtcChannelId chatId=$chatId caller=$callerId/$sender mode=${data["mode"]}${data["rtc_session_id"]}")
        runCatching { CallSignatureSeeds.logAll() }
        if (reported) {
            CallSignalingNative.reportRinging(
                context,
                rtcChannelId,
                data["rtc_session_id"].orEmpty()
            ) { success: Boolean ->
                log("step 1.6 reportRinging rtcChannelId=$rtcChannelId success=$success")
            }
        } else {
            logWarn("step 1.6 直报 Telecom 未成功 → 退回原生响铃")
            NotificationCallService.start(context, extras)
        }
    }

    fun dispatch(context: Context, data: Map<String, String>, source: PushSource) {
        log("━━━ dispatch START source=${source.name} keys=${data.keys.sorted()} size=${data.size}")
        if (shouldDisableNotifications(context)) { logWarn("step 1 守卫: DISABLE_PUSH=true → drop (fallback after service early gate)"); return }
        log("step 1 守卫: DISABLE_PUSH=false ✓")

        if (AppForegroundObserver.isForeground) {
            log("step 1.5 前台守卫: app=foreground → drop (Flutter 端自行同步)"); return
        }
        log("step 1.5 前台守卫: app=background ✓")

        // 无 cipher_data 且 notification_type=5 → 明文来电
        if (data["cipher_data"] == null && data["notification_type"] == "5") {
            val isMissedCall = data["is_missed_call"]?.toBoolean() ?: false
            val stopCall = data["stop_call"]?.toBoolean() ?: false
            if (!isMissedCall && !stopCall) {
                startPlainIncomingCall(context, data)
                log("━━━ dispatch DONE (step 1.6 明文来电)")
                return
            }
            log("step 1.6 明文来电: missed=$isMissedCall stop=$stopCall")
        }

        val cipherData = data["cipher_data"]
        if (cipherData == null) {
            logWarn("step 2 cipher: 无 cipher_data → handleNonCipherPayload(撤回/已读/来电变更)")
            handleNonCipherPayload(context, data)
            return
        }
        log("step 2 cipher: cipher_data 长度=${cipherData.length}")

        val aesSecret = DecryptUtils.aesSecret(context)
        log("step 2 cipher: aesSecret 长度=${aesSecret.length}")
        val dataMap = DecryptUtils.decryptData(aesSecret, cipherData)
            ?: run { logWarn("step 2 cipher: AES-GCM 外层解密失败 → drop(密钥不对/payload 损坏)"); return }
        log("step 2 cipher: AES-GCM 解密 OK → dataMap.keys=${dataMap.keys}")
        dataMap.forEach { (k, v) ->
            val vStr = v?.toString() ?: "null"
            val display = if (vStr.length > 200) vStr.take(200) + "" + (vStr.length - 200) + ")" else vStr
            log("    $k = $display")
        }

        var body = dataMap["body"]?.toString() ?: "Messages"
        var title = dataMap["title"]?.toString() ?: ""
        val chatIdStr = dataMap["chat_id"]?.toString() ?: "1"
        val notificationType = dataMap["notification_type"]?.toString() ?: "1"
        val transactionId = dataMap["transaction_id"]?.toString() ?: "1"
        val workspaceId = dataMap["workspace_id"]?.toString() ?: "0"
        val deleteAt = dataMap["delete_id"]?.toString() ?: "0"
        val deleteAtKey = if (deleteAt == "0") 0 else deleteAt.hashCode()
        val isMissedCall = dataMap["is_missed_call"]?.toString()?.toBoolean() ?: false
        val isStopCall = dataMap["stop_call"]?.toString()?.toBoolean() ?: false
        val isCancelCall = dataMap["is_cancel_call"]?.toString()?.toBoolean() ?: false
        val rtcChannelId = dataMap["rtc_channel_id"]?.toString() ?: ""
        val msgTyp = dataMap[""]?.toString()?.toIntOrNull()
        val groupExpiry = dataMap["group_expiry"]?.toString() ?: "0"
        val editIdText = dataMap["edit_id"]?.toString() ?: ""
        var notificationSound = dataMap["notification_sound"]?.toString() ?: ""
        val channelId = dataMap["channel_id"]?.toString() ?: "push_notification_default"
        var tag = dataMap["tag"]?.toString() ?: "empty"
        val senderId = dataMap["sender_id"]?.toString() ?: ""
        val msgId = dataMap["msg_id"]?.toString() ?: ""
        val chatIdx = dataMap["chat_idx"]?.toString()?.toIntOrNull() ?: 0
        val threadId = dataMap["thread_id"]?.toString() ?: ""
        val threadName = dataMap["thread_name"]?.toString() ?: ""
        val isWorkspace = workspaceId != "0" && msgTyp != null && msgTyp == 63

        val payloadIcon = dataMap["icon"]?.toString()
        val payloadIconPath = dataMap["icon_path"]?.toString()

        log("$title body=$body chatId=$chatIdStr chatIdx=$chatIdx senderId=$senderId msgId=$msgId notifType=$notificationType$msgTyp workspaceId=$workspaceId isWorkspace=$isWorkspace channelId=$channelId sound=$notificationSound editId=$editIdText groupExpiry=$groupExpiry isMissCall=$isMissedCall isStopCall=$isStopCall isCancelCall=$isCancelCall$rtcChannelId deleteId=$deleteAt tag=$tag threadId=$threadId threadName=$threadName payloadIcon=$payloadIcon payloadIconPath=$payloadIconPath")

        // ChatObject 可能为 null（未与 App 同步过的 chat），下游各 step 先判此
        val chatId = chatIdStr.toIntOrNull() ?: 0
        val chat = if (chatId > 0) SharedPushStore.chatObject(chatId) else null
        log("step 4.0 chat 查找: cid=$chatId${chat != null}${chat?.typ} isGroup=${chat?.isGroup}" +
            " isSingle=${chat?.isSingle} mute=${chat?.mute} locked=${chat?.locked} isNotificationEnable=${chat?.isNotificationEnable}" +
            " unreadCount=${chat?.unreadCount} msgIdx=${chat?.msgIdx} readIdx=${chat?.readIdx}" +
            " autoDeleteInterval=${chat?.autoDeleteInterval} notifiedMsgIds.size=${chat?.notifiedMsgIds?.size}" +
            " deletedIdentifiers.size=${chat?.deletedIdentifiers?.size} icon=${chat?.icon}")

        // 头像 1：payload 的 icon_path 在 app_flutter/download/ 下是否存在
        val defaultIconPath = payloadIconPath ?: "icon"
        var localIconPath: String?
        if (payloadIconPath != null && payloadIconPath.isNotEmpty() && payloadIconPath != "icon") {
            localIconPath = isLocalIconPresent(payloadIconPath, context)
            if (localIconPath != null) {
                log("step 4.1 头像策略 1: payloadIconPath=$payloadIconPath 命中 download/ → $localIconPath")
            } else {
                log("step 4.1 头像策略 1: payloadIconPath=$payloadIconPath 在 download/ 未命中（regex/文件不存在）")
            }
        } else {
            log("step 4.1 头像策略 1: payload 无 icon_path 字段（payloadIconPath=$payloadIconPath payloadIcon=$payloadIcon")
            localIconPath = null
        }
        // 头像 2：SharedPushStore.avatarFile(chatId)；头像 2.5：旧 KV 记录
        var localIcon: File? = null
        if (localIconPath == null) {
            val avatarFile = if (chatId > 0) SharedPushStore.avatarFile(context, chatId) else null
            if (avatarFile != null) {
                log("step 4.2 头像策略 2: SharedPushStore.avatarFile($chatId${avatarFile.absolutePath}")
                localIcon = avatarFile
            } else {
                log("step 4.2 头像策略 2: SharedPushStore.avatarFile($chatId) miss（详细原因见 SharedPushStore tag）")
                val lastKnownIcon = findLastKnownChatIconPath(context, chatIdStr)
                if (lastKnownIcon != null) {
                    log("step 4.3 头像策略 2.5: legacy ANDROID_CHAT_ICON_KEY 命中 → $lastKnownIcon")
                    localIconPath = lastKnownIcon
                } else {
                    log("step 4.3 头像策略 2.5: legacy KV miss → step 14 走 AvatarGenerator")
                }
            }
        }
        // AvatarGenerator seed：群聊用 chatId，单聊优先 senderId
        val senderIdInt = senderId.toIntOrNull()
        val seed: Int
        val seedReason: String
        if (chat != null && chat.isGroup) {
            seedReason = "group→chatId($chatId)"
            seed = chatId
        } else if (chat != null && chat.isSingle) {
            seed = senderIdInt ?: chatId
            seedReason = if (senderIdInt != null) "single→senderId($senderId)" else "single→fallback chatId($chatId) (senderId 空)"
        } else if (senderIdInt != null && senderIdInt > 0) {
            seed = senderIdInt
            seedReason = "no-chat→senderId($senderId)"
        } else {
            seedReason = "no-chat-no-sender→chatId($chatId)"
            seed = chatId
        }
        log("step 4.4 头像 seed: $seed (reason=$seedReason)")

        if (chat != null && msgId.isNotEmpty() && chat.hasNotified(msgId)) {
            logWarn("step 5.0 dedupe: msgId=$msgId 已在 chat.notifiedMsgIds → drop"); return
        }
        log("step 5.0 dedupe: msgId=$msgId 未在 notifiedMsgIds ✓")

        if (chat != null && chat.isMessageRead(chatIdx)) {
            logWarn("step 5.1 已读: chatIdx=$chatIdx ≤ readIdx=${chat.readIdx} → drop"); return
        }
        log("step 5.1 已读: chatIdx=$chatIdx readIdx=${chat?.readIdx ?: 0}")

        val groupExpirySec = groupExpiry.toLongOrNull() ?: 0L
        if (chat != null && chat.isMessageExpired(groupExpirySec)) {
            logWarn("step 5.2 过期: groupExpiry=${groupExpirySec}s autoDel=${chat.autoDeleteInterval}s now=${System.currentTimeMillis() / 1000}s → drop"); return
        }
        log("step 5.2 过期: groupExpiry=$groupExpirySec autoDel=${chat?.autoDeleteInterval ?: 0}")

        if (chat != null && deleteAt.isNotEmpty() && deleteAt != "0" && chat.hasBeenDeleted(deleteAt)) {
            logWarn("step 5.3 已删: deleteId=$deleteAt 在 chat.deletedIdentifiers → drop"); return
        }
        log("step 5.3 已删: deleteId=$deleteAt 不在 deletedIdentifiers ✓")

        val atUserRaw = dataMap["at_user"] as? String
        val atUserMap = parseAtUsers(atUserRaw)
        val isAtCurrentUser = isAtMentionForCurrentUser(atUserMap)
        log("step 5.4 atUserMap: size=${atUserMap.size}${atUserMap.containsKey("0")} isAtMentionForMe=$isAtCurrentUser (myUid=${SharedPushStore.uid()})")

        if (chat != null && chat.mute && !isAtCurrentUser) {
            logWarn("step 5.5 mute: chat.mute=true 非@当前用户 → drop"); return
        }
        if (chat != null && chat.mute) {
            log("step 5.5 mute: chat.mute=true 但@当前用户 → 保留 sound 继续 ✓")
        } else {
            log("step 5.5 mute: chat.mute=${chat?.mute ?: false}")
        }

        if (shouldBlockNotification(context, chatIdStr)) {
            logWarn("step 5.6 locked: chat.locked=true isNotificationEnable=false → drop"); return
        }
        log("step 5.6 locked: shouldBlockNotification=false ✓")

        val isLocked = shouldShowPreview(context)
        if (isLocked) {
            log("step 6 锁屏 preview: shouldShowPreview=true → body 改写为锁屏文案")
            body = getLockedMessageText(context)
        } else {
            log("step 6 锁屏 preview: shouldShowPreview=false ✓")
        }

        // 锁定的 chat：标题、正文、头像脱敏
        val chatLocked = isChatLocked(context, chatIdStr)
        if (chatLocked) {
            log("step 6.1 chat.locked: chat $chatIdStr")
            title = getAppName(context)
            body = getLockedMessageText(context)
            localIconPath = ""
            localIcon = null
        }

        if (isWorkspace) {
            localIconPath = getCompanyIconPath(context, workspaceId)
            log("step 6.2 工作台: workspaceId=$workspaceId msgTyp=63 → iconPath=$localIconPath")
            localIcon = null
        }

        if (!isLocked && !chatLocked) {
            var fallbackBody = body
            try {
                val senderName = dataMap["sender_name"] as? String
                if (body.isNotEmpty()) {
                    body = replaceMentions(body, atUserMap)
                    fallbackBody = body
                    log("step 7 @mention 替换: bodyValue=$body")
                }
                if (msgTyp != null) {
                    val cipherBody = body
                    val processed = processText(context, msgTyp, dataMap, senderName, atUserMap, chat != null && chat.isGroup)
                    if (processed != null) {
                        body = processed
                        log("step 7 msgTyp 路由: bodyValue=$processed")
                    } else {
                        log("step 7 msgTyp 路由: default 分支沿用 cipherBody=$cipherBody")
                        body = cipherBody
                    }
                }
            } catch (e: Exception) {
                body = fallbackBody
                logWarn("step 7 文案处理异常: ${e.message}")
            }
        } else {
            log("step 7 文案处理跳过: 已命中锁屏/锁定聊天脱敏")
        }

        if (!isLocked && !chatLocked && shouldHideMessagePreview(context, chat != null && chat.isGroup)) {
            body = getMessagePreviewHiddenText()
            log("step 7.5 信息预览关闭: body 改写为通用新消息文案")
        }

        // step 8 sound：按 chat.typ 查默认铃声；静音 chat 强制 empty.mp3
        if (chat != null && chat.mute && isAtCurrentUser && notificationSound.contains("empty.mp3")) {
            log("step 8 sound: muted @mention empty.mp3 → fallback default sound")
            notificationSound = ""
        }
        if ((notificationSound.isEmpty()
              || notificationSound == "default"
              || notificationSound == "default.caf") && chat != null) {
            val soundTyp = NotificationSoundTyp.fromChatTyp(chat.typ)
            if (soundTyp == null) {
                log("step 8 sound: chat.typ=${chat.typ}$notificationSound' 保留 → 落 PUSH_NOTIFICATION_DEFAULT 无声 (对齐 iOS .default)")
            } else {
                val defaultSound = SharedPushStore.defaultSoundName(soundTyp.value)
                if (defaultSound != null) {
                    log("step 8 sound: chat.typ=${chat.typ} → SoundTyp=${soundTyp.name}(${soundTyp.value}$notificationSound' → sound=$defaultSound")
                    notificationSound = defaultSound
                } else {
                    log("step 8 sound: chat.typ=${chat.typ} → SoundTyp=${soundTyp.name}(${soundTyp.value}) KV 命中 miss (Flutter 端 setSoundTrack 未写入或 _findSound 未命中); 原值='$notificationSound' 保留 → 落 PUSH_NOTIFICATION_DEFAULT 无声")
                }
            }
        }
        if (chat != null && chat.mute && !isAtCurrentUser) {
            log("step 8 sound: mute chat 防御 → sound=empty.mp3")
            notificationSound = "empty.mp3"
        }

        val finalChannelId = mapChannelId(channelId, notificationSound, msgTyp)
        log("step 9 channel: $channelId + sound=$notificationSound → 最终 channelId=$finalChannelId")

        if (groupExpirySec > 0L) {
            val groupExpiryDate = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                .format(Date(1000 * groupExpirySec))
            body = body.replace("", groupExpiryDate, false)
            log("step 10 group_expiry: $groupExpirySec$groupExpiryDate")
        } else {
            log("step 10 group_expiry: $groupExpiry 无效或为 0 → 跳过替换")
        }

        // step 11 编辑消息：取消 tag == editId 的旧通知，并以 editId 作为新 tag
        if (editIdText.isNotEmpty()) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            var cancelled = 0
            for (sb in nm.activeNotifications) {
                if (sb.tag != null && sb.tag == editIdText) {
                    nm.cancel(sb.tag, sb.tag.hashCode())
                    cancelled++
                }
            }
            log("step 11 edit dedupe: editId=$editIdText$cancelled tag→editId")
            tag = editIdText
        } else {
            log("step 11 edit dedupe: editId 空 → 跳过")
        }

        if (notificationType == "1" && rtcChannelId.isNotEmpty()) {
            CallChannelCache.markCanceled(rtcChannelId)
            log("$rtcChannelId 入 cancelChannelIds")
            if (isCancelCall) {
                CallPushStore.clearIfMatches(rtcChannelId)
                disconnectTelecomCall(rtcChannelId)
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                var cancelled = 0
                for (sb in nm.activeNotifications) {
                    if (sb.tag == rtcChannelId) {
                        nm.cancel(sb.tag, sb.id)
                        cancelled++
                    }
                }
                log("  → isCancelCall=true 取消已展示来电通知数=$cancelled")
                if (NotificationCallService.isServiceRunning() && NotificationCallService.currentChannelId == rtcChannelId) {
                    NotificationCallService.stop(context)
                    log("  → stop NotificationCallService (currentChannelId 匹配)")
                }
            }
        }

        if (notificationType == "5") {
            if (rtcChannelId.isNotEmpty() && CallChannelCache.isCanceled(rtcChannelId)) {
                logWarn("step 11.6 apnsCall: isCancelFaster=true (rtcChannelId=$rtcChannelId) → drop")
                log("━━━ dispatch DONE (apnsCall isCancelFaster path)")
                return
            }
            log("step 11.6 apnsCall: rtcChannelId=$rtcChannelId → startForegroundService(NotificationCallService)")
            val callExtras = Bundle().apply {
                putString("title", title)
                putString("body", body)
                putString("notification_type", notificationType)
                putString("chat_id", chatIdStr)
                putString("rtc_channel_id", rtcChannelId)
                putString("transaction_id", transactionId)
                putString("icon", localIconPath ?: defaultIconPath)
                (dataMap["is_call_invite"] as? String)?.let { putString("is_call_invite", it) }
                (dataMap["start_time"] as? String)?.let { putString("start_time", it) }
                (dataMap["caller"] as? String)?.let { putString("caller", it) }
            }
            NotificationCallService.start(context, callExtras)
            log("━━━ dispatch DONE (apnsCall startForegroundService)")
            return
        }

        // step 12 写回：未读增量 + notifiedMsgIds + msgIdx
        val unreadDelta = computeUnreadDelta(msgTyp, chatIdx, chat, notificationType, isWorkspace)
        log("step 12.0 unreadDelta: msgTyp=$msgTyp chatIdx=$chatIdx isWorkspace=$isWorkspace chat=${chat != null} chat.locked=${chat?.locked} chat.msgIdx=${chat?.msgIdx} → delta=$unreadDelta")
        if (chat != null) {
            var updated = chat.markingUnreadIncrement(unreadDelta)
            if (msgId.isNotEmpty()) {
                updated = updated.markingNotified(msgId)
            }
            if (chatIdx > 0 && chatIdx > chat.msgIdx) {
                updated = updated.copy(msgIdx = chatIdx)
            }
            SharedPushStore.updateChatObject(updated)
            log("step 12.1 写回 chatList: chat=$chatId unread ${chat.unreadCount}${updated.unreadCount} msgIdx ${chat.msgIdx}${updated.msgIdx} notifiedMsgIds 加入 '$msgId' (列表 size ${chat.notifiedMsgIds.size}${updated.notifiedMsgIds.size})")
        } else {
            log("step 12.1 写回 chatList: chat=null 跳过（无法增量；等下次主端 paused 同步）")
        }

        val totalUnreadFromChatList = SharedPushStore.totalUnreadFromChatList()
        log("step 13 总角标: totalUnreadFromChatList=$totalUnreadFromChatList (mute chat 已排除)")

        val finalIconPath = localIconPath ?: defaultIconPath
        log("step 14 → showNotification: title=$title body=$body channelId=$finalChannelId$finalIconPath absoluteIconFile=${localIcon?.absolutePath} avatarSeed=$seed[$seedReason] chatId=$chatIdStr tag=$tag totalUnread=$totalUnreadFromChatList")
        showNotification(
            context,
            tag,
            if (deleteAtKey != 0) deleteAtKey else chatId,
            title,
            body,
            finalChannelId,
            localIconPath ?: defaultIconPath,
            localIcon,
            seed,
            seedReason,
            totalUnreadFromChatList,
            notificationType,
            chatIdStr,
            chatIdx,
            threadId,
            threadName,
            msgId,
            msgTyp,
            senderId,
            deleteAt,
            editIdText,
            transactionId,
            workspaceId,
            isWorkspace
        )

        log("━━━ dispatch DONE")
    }

    private fun getAppName(context: Context): String {
        return SharedConfig.appName ?: context.getString(R.string.app_name)
    }

    // 若 iconPath 对应的文件已下载到 app_flutter/download/，返回匹配到的相对路径
    private fun isLocalIconPresent(localIconPath: String, context: Context): String? {
        if (!localIconPath.isBlank() && localIconPath != "icon") {
            val prefix = if (localIconPath.contains("secret/", false)) "/secret/Image/" else "/Image/"
            val match = Regex("($prefix.+)").find(localIconPath)
            if (match != null) {
                val value = match.value
                val downloadDir = File(context.filesDir.parentFile, "app_flutter/download")
                if (File(downloadDir, value.trimStart('/')).exists()) return value
            }
        }
        return null
    }

    private fun parseStringToList(input: String): List<String> {
        return input.trim('[', ']').split(" ").filter { it.isNotEmpty() }
    }

    private fun handleNonCipherPayload(context: Context, dataMap: Map<String, String>) {
        log("━━━ handleNonCipherPayload START keys=${dataMap.keys}")
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 撤回消息：to_delete + delete_chat_idx
        dataMap["to_delete"]?.let { toDeleteJson ->
            val ids = parseStringToList(toDeleteJson)
            val idxArray = dataMap["delete_chat_idx"]?.let(::parseStringToList) ?: emptyList()
            log("step 15.1 MessageDelete to_delete: ids=$ids delete_chat_idx=$idxArray")
            ids.forEach { tag ->
                nm.cancel(tag, tag.hashCode())
                log("  → cancel notification tag=$tag")
            }

            val chatIdForDelete = dataMap["chat_id"]?.toIntOrNull()
            if (chatIdForDelete != null) {
                val chatObj = SharedPushStore.chatObject(chatIdForDelete)
                if (chatObj != null) {
                    val unreadDeleted = ids.indices.count { i ->
                        val delIdx = idxArray.getOrNull(i)?.toIntOrNull() ?: return@count false
                        delIdx > chatObj.readIdx && !chatObj.deletedIdentifiers.contains(ids[i])
                    }
                    val deleteDelta = if (idxArray.isEmpty()) -ids.size else -unreadDeleted
                    val updated = chatObj.markingDeleted(ids).markingUnreadIncrement(deleteDelta)
                    SharedPushStore.updateChatObject(updated)
                    log("$chatIdForDelete unreadDeleted=$unreadDeleted delta=$deleteDelta unread ${chatObj.unreadCount}${updated.unreadCount} deletedIdentifiers ${chatObj.deletedIdentifiers.size}${updated.deletedIdentifiers.size}")
                } else {
                    log("  → 写回 miss: chat=$chatIdForDelete 不在 chatList")
                }
            } else {
                log("  → 写回跳过: chat_id 字段为空")
            }

            val totalUnreadFromChatList = SharedPushStore.totalUnreadFromChatList()
            log("$totalUnreadFromChatList")
            notifyBadgeRefresh(context, totalUnreadFromChatList)
        }

        // 消息已读：to_delete_chat + read_chat_idx
        dataMap["to_delete_chat"]?.let { chatIdsJson ->
            val chatIds = parseStringToList(chatIdsJson)
            val readIdx = dataMap["read_chat_idx"]?.toIntOrNull() ?: 0
            log("step 15.2 MessageRead to_delete_chat: chatIds=$chatIds read_chat_idx=$readIdx")

            var removed = 0
            for (sb in nm.activeNotifications) {
                val tag = sb.tag
                if (tag != null) {
                    val parts = tag.split(*charArrayOf())
                    if (parts.size == 3 && chatIds.contains(parts[1])) {
                        nm.cancel(sb.tag, sb.tag.hashCode())
                        removed++
                    }
                }
            }
            log("$removed (按 chat_id 维度)")

            for (chatIdText in chatIds) {
                val chatIdInt = chatIdText.toIntOrNull() ?: continue
                val chatObj = SharedPushStore.chatObject(chatIdInt) ?: continue
                var updated = chatObj.copy(unreadCount = 0)
                if (readIdx > 0) updated = updated.markingReadIdxAdvance(readIdx)
                SharedPushStore.updateChatObject(updated)
                log("  → chat=$chatIdInt unread ${chatObj.unreadCount}→0 readIdx ${chatObj.readIdx}${updated.readIdx}")
            }
            val totalUnreadFromChatList = SharedPushStore.totalUnreadFromChatList()
            log("$totalUnreadFromChatList")
            notifyBadgeRefresh(context, totalUnreadFromChatList)
        }

        // 单个 chat 已读：notification_type=7 + chat_id + read_chat_idx
        if (dataMap["notification_type"] == "7" && dataMap["to_delete_chat"] == null) {
            val chatId = dataMap["chat_id"]?.toIntOrNull()
            if (chatId != null && chatId > 0) {
                val chatObj = SharedPushStore.chatObject(chatId)
                if (chatObj != null) {
                    val readChatIdx = dataMap["read_chat_idx"]?.toIntOrNull() ?: chatObj.readIdx
                    var updated = chatObj.copy(unreadCount = 0)
                    if (readChatIdx > 0) updated = updated.markingReadIdxAdvance(readChatIdx)
                    SharedPushStore.updateChatObject(updated)

                    var removed = 0
                    for (sb in nm.activeNotifications) {
                        val tag = sb.tag
                        if (tag != null) {
                            val parts = tag.split(*charArrayOf())
                            if (parts.size == 3 && parts[1] == chatId.toString()) {
                                nm.cancel(sb.tag, sb.tag.hashCode())
                                removed++
                            }
                        }
                    }

                    log("step 15.3 MessageRead 单 chat type=7: chat=$chatId unread ${chatObj.unreadCount}→0 readIdx ${chatObj.readIdx}${updated.readIdx}$removed (按 chat_id 维度)")
                    val totalUnreadFromChatList = SharedPushStore.totalUnreadFromChatList()
                    log("$totalUnreadFromChatList")
                    notifyBadgeRefresh(context, totalUnreadFromChatList)
                } else {
                    log("step 15.3 MessageRead 单 chat type=7: chat=$chatId")
                }
            }
        }

        // 来电状态变化：is_missed_call / stop_call
        val isMissedCall = dataMap["is_missed_call"]?.toBoolean() ?: false
        val stopCall = dataMap["stop_call"]?.toBoolean() ?: false
        if (isMissedCall || stopCall) {
            val rtcChannelId = dataMap["rtc_channel_id"].orEmpty()
            log("step 15.4 来电变更: missed=$isMissedCall stop=$stopCall$rtcChannelId")
            if (NotificationCallService.isServiceRunning() && NotificationCallService.currentChannelId == rtcChannelId) {
                NotificationCallService.stop(context)
                log("  → stop NotificationCallService (currentChannelId 匹配)")
            } else {
                log("  → 不停 Service: running=${NotificationCallService.isServiceRunning()} currentChannelId=${NotificationCallService.currentChannelId}")
            }
            if (rtcChannelId.isNotEmpty()) {
                CallChannelCache.markCanceled(rtcChannelId)
                CallPushStore.clearIfMatches(rtcChannelId)
                disconnectTelecomCall(rtcChannelId)
            }
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra("is_missed_call", isMissedCall)
                putExtra("stop_call", stopCall)
                if (rtcChannelId.isNotEmpty()) putExtra("rtc_channel_id", rtcChannelId)
            }
            val pendingIntent = PendingIntent.getActivity(
                context, rtcChannelId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val totalUnreadFromChatList = SharedPushStore.totalUnreadFromChatList()
            val callExtras = Bundle().apply {
                putString("notification_type", dataMap["notification_type"].orEmpty())
                putBoolean("isCall", true)
                putBoolean("stopCall", stopCall)
                if (rtcChannelId.isNotEmpty()) putString("rtc_channel_id", rtcChannelId)
                val chatId = dataMap["chat_id"].orEmpty()
                if (chatId.isNotEmpty() && chatId != "0") putString("chat_id", chatId)
            }
            val builder = NotificationCompat.Builder(context, "push_notification_default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(dataMap["title"].orEmpty())
                .setContentText(dataMap["body"].orEmpty())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setNumber(totalUnreadFromChatList)
                .addExtras(callExtras)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                PermissionCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                logWarn("")
            } else {
                val tag = if (rtcChannelId.isEmpty()) "missed_call" else rtcChannelId
                val notificationId = if (rtcChannelId.isNotEmpty()) rtcChannelId.hashCode() else 0
                NotificationManagerCompat.from(context).notify(tag, notificationId, builder.build())
                log("$tag$notificationId totalUnread=$totalUnreadFromChatList")
            }
        }

        log("━━━ handleNonCipherPayload DONE")
    }

    // 渲染通知：PendingIntent + 头像 bitmap（本地文件 / 下载目录 / AvatarGenerator 降级）+ notify + 角标
    private fun showNotification(
        context: Context,
        tag: String,
        notificationId: Int,
        title: String,
        body: String,
        channelId: String,
        iconPath: String,
        localIcon: File?,
        avatarSeed: Int,
        avatarSeedReason: String,
        totalUnreadFromChatList: Int,
        notificationType: String,
        chatId: String,
        chatIdx: Int,
        threadId: String,
        threadName: String,
        msgId: String,
        msgTyp: Int?,
        senderId: String,
        deleteAt: String,
        editIdText: String,
        transactionId: String,
        workspaceId: String,
        isWorkspace: Boolean,
    ) {
        val payloadJson = buildPayloadJson(notificationType, chatId, chatIdx, transactionId, workspaceId, threadId, threadName)
        val openAppPendingIntent = PendingIntent.getActivity(
            context, notificationId,
            NotificationTapActivity.createIntent(context, payloadJson),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        log("  PendingIntent 已设置: payloadJson=$payloadJson tag=$tag$notificationId")

        val bitmap: Bitmap? = run {
            if (localIcon != null && localIcon.exists()) {
                val decoded = BitmapFactory.decodeFile(localIcon.absolutePath)
                if (decoded != null) {
                    log("  bitmap: 策略 2 绝对路径 decode 成功 → ${localIcon.absolutePath}")
                    return@run decoded
                }
                logWarn("")
            }
            if (isWorkspace && iconPath == "icon") {
                log("  bitmap: workspace 默认图标 ic_launcher")
                BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
            } else {
                val downloadDir = File(context.filesDir.parentFile, "app_flutter/download")
                val iconFile = File(downloadDir, iconPath.trimStart('/'))
                val decoded = if (iconFile.exists()) BitmapFactory.decodeFile(iconFile.absolutePath) else null
                if (decoded != null) {
                    log("  bitmap: 策略 1/2.5 download/ 命中 ${iconFile.absolutePath}")
                    decoded
                } else {
                    log("  bitmap: download/ 未命中 (${iconFile.absolutePath} exists=${iconFile.exists()})")
                    log("  bitmap: 策略 3 AvatarGenerator(seed=$avatarSeed[$avatarSeedReason], name='$title')")
                    try {
                        AvatarGenerator(context, avatarSeed, title).generate()
                    } catch (e: Exception) {
                        logWarn("  bitmap: AvatarGenerator 异常: ${e.message}")
                        null
                    }
                }
            }
        }

        log("  builder: channelId=$channelId tag=$tag$notificationId totalUnread=$totalUnreadFromChatList bitmap 非空=${bitmap != null} title=$title body=$body")
        val pendingExtras = Bundle().apply {
            putString("notification_type", notificationType)
            putString("chat_id", chatId)
            putInt("chat_idx", chatIdx)
            if (msgId.isNotEmpty()) putString("msg_id", msgId)
            if (msgTyp != null && msgTyp != 0) putInt("", msgTyp)
            if (senderId.isNotEmpty()) putString("sender_id", senderId)
            if (deleteAt.isNotEmpty() && deleteAt != "0") putString("delete_id", deleteAt)
            if (editIdText.isNotEmpty()) putString("edit_id", editIdText)
            if (workspaceId.isNotEmpty() && workspaceId != "0") putString("workspace_id", workspaceId)
            if (transactionId.isNotEmpty()) putString("transaction_id", transactionId)
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openAppPendingIntent)
            .setLargeIcon(bitmap)
            .setAutoCancel(true)
            .setNumber(totalUnreadFromChatList)
            .setGroup("chat_$chatId")
            .addExtras(pendingExtras)

        val nm = NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            PermissionCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            logWarn("  POST_NOTIFICATIONS 权限未授予 → drop notify(用户在系统设置关了通知)")
            return
        }
        nm.notify(tag, notificationId, builder.build())
        log("  ✓ NotificationManagerCompat.notify(tag=$tag$notificationId")

        val applyResult = runCatching {
            var applied = false
            try {
                BadgeCounter.applyCountOrThrow(context, totalUnreadFromChatList)
                applied = true
            } catch (_: BadgeCountException) {
            }
            applied
        }
        log("  ShortcutBadger.applyCount($totalUnreadFromChatList) → success=${applyResult.getOrNull()} exception=${applyResult.exceptionOrNull()?.message}")
    }
}
