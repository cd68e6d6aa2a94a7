package util

import android.util.Log

/**
 * Small helpers shared by the SDK code: logging (each line goes to logcat under the given tag) and
 * the hash steps of the data classes.
 */
object Logger2 {

    /** Logs prefix followed by message as an error; a null message is written as "null". */
    @JvmStatic
    fun logError(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }

    // logError under the names other callers give it.
    @JvmStatic
    fun logConcat(prefix: String, message: String?, tag: String) = logError(prefix, message, tag)

    @JvmStatic
    fun logFailure(prefix: String, message: String?, tag: String) = logError(prefix, message, tag)

    @JvmStatic
    fun logWithReason(prefix: String, message: String?, tag: String) = logError(prefix, message, tag)

    @JvmStatic
    fun log(prefix: String, message: String?, tag: String) = logError(prefix, message, tag)

    /**
     * One step of a data class hash: (hash of value + result) * multiplier. The value's hash is its
     * hashCode, 0 for null, which is what AudioDebugConfig.deepHash gives for the boxed numbers the
     * callers pass.
     */
    @JvmStatic
    fun combineHash(value: Any?, result: Int, multiplier: Int): Int {
        return ((value?.hashCode() ?: 0) + result) * multiplier
    }

    /** The same step for a boolean field: (result + Boolean.hashCode(value)) * multiplier. */
    @JvmStatic
    fun combineHash(result: Int, multiplier: Int, value: Boolean): Int {
        return (result + value.hashCode()) * multiplier
    }

    /** Appends value and then suffix to the builder and returns the finished text. */
    @JvmStatic
    fun appendAndClose(builder: StringBuilder, value: Boolean, suffix: String): String {
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }
}
