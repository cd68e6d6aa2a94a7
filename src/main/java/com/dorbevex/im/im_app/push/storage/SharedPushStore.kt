package com.dorbevex.im.im_app.push.storage

import android.content.Context
import android.content.SharedPreferences
import com.dorbevex.im.im_app.push.PushLog
import font.fallback.AppPrefs
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * What the push path reads from, and writes back to, the native "app_shared" preferences
 * (AppPrefs.appSharedPrefs, set up by PushHandler.init), under the PushKeys names: the chat list
 * (a JSON array of chat objects, ChatObjectKey), the user id, the lock-screen flag and the default
 * sounds; and the language under notification_sdk's key.
 */
object SharedPushStore {

    private const val SCOPE = "SharedPushStore"

    private val prefs: SharedPreferences? get() = AppPrefs.appSharedPrefs

    /** Current user id; null when unset, empty or not positive. */
    fun uid(): String? = when (val value = prefs?.all?.get(PushKeys.UID)) {
        is String -> value.takeIf { it.isNotEmpty() }
        is Int -> value.takeIf { it > 0 }?.toString()
        is Long -> value.takeIf { it > 0L }?.toString()
        else -> null
    }

    val isScreenLocked: Boolean
        get() = prefs?.getBoolean(PushKeys.IS_SCREEN_LOCKED, false) ?: false

    /**
     * Language code stored by notification_sdk's setLanguage, or the device locale (e.g. "en_US")
     * when none is stored.
     */
    fun currentLanguage(): String =
        prefs?.getString("currentLanguage", null)?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().toString()

    /**
     * Default sound name for a NotificationSoundTyp value, from the SOUND_DEFAULTS JSON object
     * (typ value → sound name); null when none is stored.
     */
    fun defaultSoundName(soundTyp: Int): String? {
        val json = prefs?.getString(PushKeys.SOUND_DEFAULTS, null) ?: return null
        return try {
            JSONObject(json).optString(soundTyp.toString(), "").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            PushLog.w(SCOPE, "sound_defaults 解析失败：${e.message}")
            null
        }
    }

    @Synchronized
    private fun readChatList(): JSONArray {
        val json = prefs?.getString(PushKeys.CHAT_LIST, null) ?: return JSONArray()
        return try {
            JSONArray(json)
        } catch (e: Exception) {
            PushLog.w(SCOPE, "chatList 解析失败：${e.message}")
            JSONArray()
        }
    }

    private fun chatsOf(list: JSONArray): List<ChatObject> =
        (0 until list.length()).mapNotNull { i -> list.optJSONObject(i)?.let(ChatObject::fromJson) }

    @Synchronized
    fun chatObject(chatId: Int): ChatObject? = chatsOf(readChatList()).firstOrNull { it.chatId == chatId }

    /**
     * Writes [chat] over the stored entry with the same chat id, keeping the entry's other keys.
     * A chat that is not in the list is not added.
     */
    @Synchronized
    fun updateChatObject(chat: ChatObject) {
        val store = prefs
        if (store == null) {
            PushLog.w(SCOPE, "updateChatObject: prefs 未初始化 → 跳过 chat=${chat.chatId}")
            return
        }
        val list = readChatList()
        for (i in 0 until list.length()) {
            val entry = list.optJSONObject(i) ?: continue
            if (ChatObject.fromJson(entry)?.chatId == chat.chatId) {
                chat.writeTo(entry)
                store.edit().putString(PushKeys.CHAT_LIST, list.toString()).apply()
                return
            }
        }
        PushLog.w(SCOPE, "updateChatObject: chat=${chat.chatId} 不在 chatList")
    }

    /** Sum of the unread counts of all chats that are not muted. */
    @Synchronized
    fun totalUnreadFromChatList(): Int =
        chatsOf(readChatList()).filter { !it.mute }.sumOf { maxOf(0, it.unreadCount) }

    /**
     * The downloaded avatar of a chat: its icon as an absolute path, or relative to
     * app_flutter/download/. Null when the chat, its icon or the file is missing.
     */
    fun avatarFile(context: Context, chatId: Int): File? {
        val chat = chatObject(chatId)
        if (chat == null) {
            PushLog.i(SCOPE, "avatarFile: chat=$chatId 不在 chatList")
            return null
        }
        val icon = chat.icon
        if (icon.isNullOrBlank() || icon == "icon") {
            PushLog.i(SCOPE, "avatarFile: chat=$chatId 无 icon")
            return null
        }
        val absolute = File(icon)
        if (absolute.isAbsolute && absolute.isFile) return absolute
        val downloadDir = File(context.filesDir.parentFile, "app_flutter/download")
        val relative = File(downloadDir, icon.trimStart('/'))
        if (relative.isFile) return relative
        PushLog.i(SCOPE, "avatarFile: chat=$chatId icon=$icon 文件不存在")
        return null
    }
}
