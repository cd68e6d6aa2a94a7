package app.media3

import font.fallback.AppPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.security.MessageDigest

object Localizer {
  @Volatile var cachedStrings: Map<String, Any>? = null
  @Volatile var cachedLang: String? = null

  val stringsState = MutableStateFlow<Map<String, Any>>(emptyMap())
  val languageState = MutableStateFlow("en")

  /**
   * Returns the localized string for [value] in the current language (default `en`), or [value]
   * itself if none is stored. Supports `%1`, `%2`, ... placeholders for substitution args.
   */
  fun localize(
      value: String,
      vararg args: String,
  ): String {
    // Language is re-read every call, so a switch takes effect without clearing the cache.
    val lang = AppPrefs.prefs?.getString("l10n_current_lang", null) ?: "en"
    val strings: Map<String, Any> = synchronized(this) {
        if (lang == cachedLang && cachedStrings != null) {
          cachedStrings!!
        } else {
          val json = AppPrefs.prefs?.getString("l10n_strings_$lang", null)
          if (json != null) {
            val map =
                try {
                  val jo = JSONObject(json)
                  val out = mutableMapOf<String, Any>()
                  for (k in jo.keys()) {
                    out[k] = jo.get(k)
                  }
                  out
                } catch (_: Exception) {
                  // Malformed JSON is cached as empty, so lookups return value until the language
                  // changes.
                  emptyMap()
                }
            cachedStrings = map
            cachedLang = lang
            map
          } else emptyMap()
        }
    }

    // Look up the value directly
    var found = strings[value]

    // If not found, try the MD5 hash of the value as key
    if (found == null) {
      // 32 lowercase hex chars of the UTF-8 bytes of value.
      val md5 = MessageDigest.getInstance("MD5")
          .digest(value.toByteArray()).joinToString("", transform = HexByteFormatter)
      found = strings[md5]
    }

    // Non-string entries, such as numbers or nested objects, fall back to value.
    val template = (found as? String) ?: return value

    // Substitute placeholders from the last one down to %1
    return if (args.isNotEmpty()) {
      var formatted = template
      // Highest index first so "%10" is replaced before "%1" can turn it into args[0] followed by
      // "0".
      for (argIndex in args.indices.reversed()) {
        formatted = formatted.replace("%${argIndex + 1}", args[argIndex])
      }
      formatted
    } else {
      template
    }
  }
}
