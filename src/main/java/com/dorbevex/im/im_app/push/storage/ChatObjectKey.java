/*
 * Key names for fields of a chat object kept in storage. The names mix camelCase (chatId,
 * shortName) and snake_case (unread_count, msg_idx), and each must be used exactly as written to
 * find the stored value.
 */
package com.dorbevex.im.im_app.push.storage;

/** Keys of a stored chat object. */
public final class ChatObjectKey {
    public static final ChatObjectKey INSTANCE = new ChatObjectKey();

    private ChatObjectKey() {
    }

    public static final String CHAT_ID = "chatId";
    public static final String NAME = "name";
    public static final String SHORT_NAME = "shortName";
    public static final String UNREAD_COUNT = "unread_count";
    public static final String MSG_IDX = "msg_idx";
    public static final String TYP = "typ";
    /**
     * These two keys and READ_IDX hold per-chat data that is separate from UNREAD_COUNT, so each
     * one is updated on its own.
     */
    public static final String NOTIFIED_MSG_IDS = "notified_msg_ids";
    public static final String DELETED_IDENTIFIERS = "deleted_identifiers";
    public static final String READ_IDX = "read_idx";
    public static final String MUTE = "mute";
    public static final String ICON = "icon";
    public static final String LOCKED = "locked";
    public static final String IS_NOTIFICATION_ENABLE = "is_notification_enable";
    public static final String AUTO_DELETE_INTERVAL = "auto_delete_interval";
    public static final String IS_WORKSPACE = "is_workspace";
}
