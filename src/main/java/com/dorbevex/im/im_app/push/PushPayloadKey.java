/*
 * String keys read from a push payload. Each lookup matches the exact, case-sensitive text, so a
 * misspelled or renamed key finds nothing rather than failing. The value under NOTIFICATION_TYPE
 * is one of the NotificationType strings, and the value under MSG_TYP is one of the MessageType
 * codes.
 */
package com.dorbevex.im.im_app.push;

/** Key strings used in push payloads. */
public final class PushPayloadKey {
    public static final PushPayloadKey INSTANCE = new PushPayloadKey();

    private PushPayloadKey() {
    }

    public static final String TITLE = "title";
    public static final String BODY = "body";
    public static final String ICON = "icon";
    public static final String SOUND = "sound";
    public static final String TAG = "tag";
    public static final String NOTIFICATION_DEFAULT = "notification_default";
    public static final String NOTIFICATION_SOUND = "notification_sound";
    public static final String NOTIFICATION_PRIORITY = "notification_priority";
    public static final String NOTIFICATION_TYPE = "notification_type";

    public static final String MODE = "mode";

    /**
     * Keys from here on are snake_case, while the storage keys in PushKeys mix camelCase and
     * snake_case, so the two sets cannot be swapped.
     */
    public static final String MSG_ID = "msg_id";
    public static final String CHAT_ID = "chat_id";
    public static final String AT_USER = "at_user";
    public static final String CHAT_TYP = "chat_typ";
    public static final String SENDER_ID = "sender_id";
    public static final String SENDER_NAME = "sender_name";
    public static final String MSG_TYP = "msg_typ";
    public static final String CIPHER_DATA = "cipher_data";
    public static final String FILE_NAME = "file_name";
    public static final String NICK_NAME = "nick_name";
    public static final String REMARK = "remark";
    public static final String E2E = "e2e";
    public static final String REF_TYP = "ref_typ";

    /**
     * Keys from here to CALL_TYP go together in the payload's call fields.
     */
    public static final String CALLER = "caller";
    public static final String CHANNEL_ID = "channel_id";
    public static final String CALL_TYP = "call_typ";

    /**
     * CHAT_IDX and DELETE_CHAT_IDX are different strings, so code that reads one does not see a
     * value stored under the other.
     */
    public static final String CHAT_IDX = "chat_idx";
    public static final String TO_DELETE = "to_delete";
    public static final String DELETE_ID = "delete_id";
    public static final String DELETE_CHAT_IDX = "delete_chat_idx";
    public static final String TO_DELETE_CHAT = "to_delete_chat";

    public static final String READ_CHAT_IDX = "read_chat_idx";
    public static final String THREAD_ID = "thread_id";

    /**
     * These two keys are separate entries, so a payload can carry either one, both or neither.
     */
    public static final String IS_MISSED_CALL = "is_missed_call";
    public static final String IS_CANCEL_CALL = "is_cancel_call";

    public static final String TRANSACTION_ID = "transaction_id";
    public static final String EDIT_ID = "edit_id";

    public static final String THREAD_NAME = "thread_name";
    public static final String EXPIRED_AT = "expired_at";
    public static final String INVITED_AT = "invited_at";

    public static final String GROUP_EXPIRY = "group_expiry";
    /**
     * MUTE has the same text as ChatObjectKey.MUTE, and ICON matches ChatObjectKey.ICON, so a
     * payload value can be copied into a stored chat object under the same key.
     */
    public static final String MUTE = "mute";

    public static final String START_TIME = "start_time";
    public static final String IS_CALL_INVITE = "is_call_invite";
    public static final String ICON_PATH = "icon_path";

    /**
     * STOP_CALL is a separate key from IS_CANCEL_CALL and IS_MISSED_CALL, so each must be checked
     * on its own.
     */
    public static final String STOP_CALL = "stop_call";
    public static final String RTC_SESSION_ID = "rtc_session_id";
    public static final String RTC_CHANNEL_ID = "rtc_channel_id";
    public static final String WORKSPACE_ID = "workspace_id";
}
