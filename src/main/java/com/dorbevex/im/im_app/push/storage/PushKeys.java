/*
 * Key names for values kept in storage, written in a mix of styles. Most are camelCase or
 * snake_case, and the LEGACY_ keys are upper-case.
 */
package com.dorbevex.im.im_app.push.storage;

/** Storage key constants. */
public final class PushKeys {
    public static final PushKeys INSTANCE = new PushKeys();

    private PushKeys() {
    }

    public static final String CHAT_LIST = "chatList";
    public static final String UID = "uid";
    public static final String NOTIFY_TS_STATUS = "notifyTSStatus";
    public static final String NOTIFY_RP_STATUS = "notifyRPStatus";
    /**
     * The three LEGACY_ keys use a different upper-case style from the rest, so they cannot be
     * derived from the newer key names.
     */
    public static final String LEGACY_CHAT_LIST_KEY = "ANDROID_CHAT_LIST_KEY";
    public static final String LEGACY_CHAT_ICON_KEY = "ANDROID_CHAT_ICON_KEY";
    public static final String LEGACY_COMPANY_ICON_KEY = "ANDROID_COMPANY_ICON_KEY";
    public static final String NOTIFICATION_ENABLED = "notificationEnabled";
    public static final String AES_SECRET = "aesSecret";
    public static final String IS_SCREEN_LOCKED = "is_screen_locked";
    public static final String SOUND_DEFAULTS = "sound_defaults";
    public static final String APP_CONFIG_JSON = "app_config_json";
    public static final String CURRENT_LANGUAGE = "current_language";
}
