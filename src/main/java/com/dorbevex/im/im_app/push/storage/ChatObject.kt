package com.dorbevex.im.im_app.push.storage

import org.json.JSONArray
import org.json.JSONObject

/**
 * One chat of the stored chat list (PushKeys.CHAT_LIST), as the push path reads and updates it.
 * typ 1 is a single chat and typ 2 a group (see NotificationSoundTyp). The marking* functions
 * return changed copies; the store writes them back.
 */
data class ChatObject(
    val chatId: Int,
    val name: String = "",
    val shortName: String = "",
    val unreadCount: Int = 0,
    val msgIdx: Int = 0,
    val typ: Int = 0,
    val notifiedMsgIds: List<String> = emptyList(),
    val deletedIdentifiers: List<String> = emptyList(),
    val readIdx: Int = 0,
    val mute: Boolean = false,
    val icon: String? = null,
    val locked: Boolean = false,
    val isNotificationEnable: Boolean = true,
    /** Auto-delete interval of the chat, in seconds; 0 means off. */
    val autoDeleteInterval: Long = 0L,
    val isWorkspace: Boolean = false,
) {
    val isSingle: Boolean get() = typ == 1
    val isGroup: Boolean get() = typ == 2

    fun hasNotified(msgId: String): Boolean = notifiedMsgIds.contains(msgId)

    fun hasBeenDeleted(identifier: String): Boolean = deletedIdentifiers.contains(identifier)

    /** A message is read when its index is at or below the read index; index 0 is unknown. */
    fun isMessageRead(chatIdx: Int): Boolean = chatIdx > 0 && chatIdx <= readIdx

    /**
     * [groupExpirySec] is the epoch second at which the message stops being valid; 0 or less
     * means it never expires.
     */
    fun isMessageExpired(groupExpirySec: Long): Boolean =
        groupExpirySec > 0L && System.currentTimeMillis() / 1000L >= groupExpirySec

    /** Unread count never drops below 0. */
    fun markingUnreadIncrement(delta: Int): ChatObject =
        if (delta == 0) this else copy(unreadCount = maxOf(0, unreadCount + delta))

    fun markingNotified(msgId: String): ChatObject =
        if (msgId.isEmpty() || hasNotified(msgId)) this else copy(notifiedMsgIds = notifiedMsgIds + msgId)

    fun markingDeleted(identifiers: List<String>): ChatObject {
        val added = identifiers.filter { it.isNotEmpty() && !deletedIdentifiers.contains(it) }.distinct()
        return if (added.isEmpty()) this else copy(deletedIdentifiers = deletedIdentifiers + added)
    }

    /** The read index only moves forward. */
    fun markingReadIdxAdvance(newReadIdx: Int): ChatObject =
        if (newReadIdx <= readIdx) this else copy(readIdx = newReadIdx)

    /** Writes this chat's fields over [target] (other keys there are kept) and returns it. */
    fun writeTo(target: JSONObject): JSONObject = target.apply {
        put(ChatObjectKey.CHAT_ID, chatId)
        put(ChatObjectKey.NAME, name)
        put(ChatObjectKey.SHORT_NAME, shortName)
        put(ChatObjectKey.UNREAD_COUNT, unreadCount)
        put(ChatObjectKey.MSG_IDX, msgIdx)
        put(ChatObjectKey.TYP, typ)
        put(ChatObjectKey.NOTIFIED_MSG_IDS, JSONArray(notifiedMsgIds))
        put(ChatObjectKey.DELETED_IDENTIFIERS, JSONArray(deletedIdentifiers))
        put(ChatObjectKey.READ_IDX, readIdx)
        put(ChatObjectKey.MUTE, mute)
        put(ChatObjectKey.ICON, icon ?: JSONObject.NULL)
        put(ChatObjectKey.LOCKED, locked)
        put(ChatObjectKey.IS_NOTIFICATION_ENABLE, isNotificationEnable)
        put(ChatObjectKey.AUTO_DELETE_INTERVAL, autoDeleteInterval)
        put(ChatObjectKey.IS_WORKSPACE, isWorkspace)
    }

    companion object {
        /** Reads a stored chat; null when it has no usable chat id. */
        fun fromJson(obj: JSONObject): ChatObject? {
            val chatId = intOf(obj.opt(ChatObjectKey.CHAT_ID)) ?: return null
            return ChatObject(
                chatId = chatId,
                name = obj.optString(ChatObjectKey.NAME, ""),
                shortName = obj.optString(ChatObjectKey.SHORT_NAME, ""),
                unreadCount = intOf(obj.opt(ChatObjectKey.UNREAD_COUNT)) ?: 0,
                msgIdx = intOf(obj.opt(ChatObjectKey.MSG_IDX)) ?: 0,
                typ = intOf(obj.opt(ChatObjectKey.TYP)) ?: 0,
                notifiedMsgIds = stringsOf(obj.opt(ChatObjectKey.NOTIFIED_MSG_IDS)),
                deletedIdentifiers = stringsOf(obj.opt(ChatObjectKey.DELETED_IDENTIFIERS)),
                readIdx = intOf(obj.opt(ChatObjectKey.READ_IDX)) ?: 0,
                mute = boolOf(obj.opt(ChatObjectKey.MUTE)) ?: false,
                icon = obj.opt(ChatObjectKey.ICON)?.takeIf { it != JSONObject.NULL }?.toString(),
                locked = boolOf(obj.opt(ChatObjectKey.LOCKED)) ?: false,
                isNotificationEnable = boolOf(obj.opt(ChatObjectKey.IS_NOTIFICATION_ENABLE)) ?: true,
                autoDeleteInterval = (obj.opt(ChatObjectKey.AUTO_DELETE_INTERVAL) as? Number)?.toLong()
                    ?: obj.optString(ChatObjectKey.AUTO_DELETE_INTERVAL, "").toLongOrNull() ?: 0L,
                isWorkspace = boolOf(obj.opt(ChatObjectKey.IS_WORKSPACE)) ?: false,
            )
        }

        private fun intOf(value: Any?): Int? = when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }

        /** Booleans may also come as 0/1 or "true"/"false". */
        private fun boolOf(value: Any?): Boolean? = when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.toBooleanStrictOrNull() ?: value.toIntOrNull()?.let { it != 0 }
            else -> null
        }

        private fun stringsOf(value: Any?): List<String> {
            val array = value as? JSONArray ?: return emptyList()
            return (0 until array.length()).mapNotNull { i ->
                array.opt(i)?.takeIf { it != JSONObject.NULL }?.toString()
            }
        }
    }
}
