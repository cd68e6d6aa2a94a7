/*
 * Reads typed values from a loosely typed vendor map and returns null both when a field is missing
 * and when its value has the wrong type or range. Each getter looks up the raw value and converts
 * it. On failure it logs the field through logInvalidField and returns null. getInt and getLong
 * share toLongValue, so whole-number Doubles are accepted for them too.
 */
package app.rtc3

object ConfigReader {

    /**
     * Collapses every whitespace run, newlines included, into one space so a logged value stays on
     * one line.
     */
    val WHITESPACE = Regex("""\s+""")

    fun getString(fieldName: String, vendorData: Map<String, Any?>): String? {
        // A missing key and an explicit null value both return null without logging.
        val raw = vendorData[fieldName] ?: return null
        val result = raw as? String
        if (result == null) logInvalidField(raw, fieldName)
        return result
    }

    fun getInt(fieldName: String, vendorData: Map<String, Any?>): Int? {
        val raw = vendorData[fieldName] ?: return null
        // Rejects values that change when narrowed: 3_000_000_000L becomes a different Int, so the
        // field is logged and treated as absent, while 42.0 passes as 42.
        val result = toLongValue(raw)?.takeIf { it.toInt().toLong() == it }?.toInt()
        if (result == null) logInvalidField(raw, fieldName)
        return result
    }

    fun getBoolean(fieldName: String, vendorData: Map<String, Any?>): Boolean? {
        val raw = vendorData[fieldName] ?: return null
        val result = raw as? Boolean
        if (result == null) logInvalidField(raw, fieldName)
        return result
    }

    fun getLong(fieldName: String, vendorData: Map<String, Any?>): Long? {
        val raw = vendorData[fieldName] ?: return null
        val result = toLongValue(raw)
        if (result == null) logInvalidField(raw, fieldName)
        return result
    }

    /**
     * Reads a numeric field as a Double. Int and Long values are converted; non-finite
     * Double values are treated as absent.
     */
    fun getDouble(fieldName: String, vendorData: Map<String, Any?>): Double? {
        val raw = vendorData[fieldName] ?: return null
        // Unlike toLongValue, fractional Doubles pass here, so 1.5 stays 1.5; a String or any
        // other type gives null.
        val result: Double? = when (raw) {
            is Int -> raw.toDouble()
            is Long -> raw.toDouble()
            is Double -> raw.takeIf { it.isFinite() }
            else -> null
        }
        if (result == null) logInvalidField(raw, fieldName)
        return result
    }

    /**
     * The upper bound is exclusive because Long.MAX_VALUE as a Double rounds up to 2^63, which
     * does not fit in a Long; 1000.0 gives 1000, 2.5 gives null.
     */
    fun toLongValue(raw: Any): Long? = when (raw) {
        is Int -> raw.toLong()
        is Long -> raw
        is Double -> raw.takeIf { it.isFinite() && it == kotlin.math.floor(it) && it >= Long.MIN_VALUE.toDouble() && it < Long.MAX_VALUE.toDouble() }?.toLong()
        else -> null
    }

    fun logInvalidField(raw: Any, fieldName: String) {
        // Only the first 128 characters of a longer value are logged, followed by the suffix.
        val rawString = raw.toString().replace(WHITESPACE, " ").let { if (it.length > 128) it.take(128) + "...(truncated)" else it }
        WhipHelper.logInfo("SDKConfig", "config field $fieldName has unexpected type/range ${raw.javaClass.simpleName}($rawString), treated as absent")
    }
}
