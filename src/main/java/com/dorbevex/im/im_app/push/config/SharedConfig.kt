/*
 * Reads app-wide settings from a JSON string stored in AppPrefs under the key app_config_json.
 * Field holds the JSON keys. bool and string look a key up in the object that Cache parses the
 * first time it is read. Both return null when nothing is stored, when the JSON fails to parse, or
 * when the key is missing. Because Cache keeps its result, later changes to the stored string are
 * seen only after resetForTesting clears it.
 */
package com.dorbevex.im.im_app.push.config

import org.json.JSONObject
import font.fallback.AppPrefs

object SharedConfig {

    enum class Field(
        val key: String,
    ) {
        APP_NAME("app_name"),

        IS_DEV("is_dev"),

        CHANNEL("channel"),

        CHANNEL_GROUP("channel_group"),

        PLATFORM("platform"),

        OFFICIAL_URL("official_url"),

        OFFICIAL_SHARE_URL("official_share_url"),

        WORKSPACE_NAME_RULE_URL("workspace_name_rule_url"),

        APP_GROUP_ID("app_group_id"),

        ENABLE_SAFEGUARD("enable_safeguard"),

        ENABLE_DARK_MODE("enable_dark_mode"),

        ENABLE_DOC_SCANNER("enable_doc_scanner"),

        ENABLE_PUSH_CIPHER("enable_push_cipher"),

        ENABLE_HTTP_ENCRYPTION("enable_http_encryption"),

        ENCRYPT_FILE_PATH_KEYWORD("encrypt_file_path_keyword"),
        ;
    }

    val appName: String?
        get() = string(Field.APP_NAME)

    /**
     * Returns null for an absent key, so callers can tell unset from false; a present non-boolean
     * value goes through optBoolean, which yields false unless it is a boolean or the string
     * "true".
     */
    fun bool(field: Field): Boolean? {
        val value = Cache.value ?: return null
        if (!value.has(field.key)) return null
        return value.optBoolean(field.key)
    }

    /** Returns the configured string, or null when the key is absent or empty. */
    fun string(field: Field): String? {
        val value = Cache.value ?: return null
        if (!value.has(field.key)) return null
        val s = value.optString(field.key, "")
        if (s.isEmpty()) return null
        return s
    }

    fun resetForTesting() {
        Cache.reset()
    }

    /** Lazily parses the stored config JSON once and keeps the result. */
    object Cache {
        private var loaded: Boolean = false
        private var parsed: JSONObject? = null

        private fun loadFromStorage(): JSONObject? {
            val raw = AppPrefs.preferences?.getString("app_config_json", null)
            if (raw.isNullOrEmpty()) return null
            return try {
                JSONObject(raw)
            } catch (e: Exception) {
                null
            }
        }

        val value: JSONObject?
            get() {
                // The loaded flag, not parsed, marks the work as done, so a missing or malformed
                // config is also kept as null and not reread on each access.
                if (!loaded) {
                    parsed = loadFromStorage()
                    loaded = true
                }
                return parsed
            }

        fun reset() {
            parsed = null
            loaded = false
        }
    }
}
