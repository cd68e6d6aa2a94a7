/*
 * Argument checks that throw at once: a map entry with a null key or null value gives a
 * NullPointerException, and a negative count gives an IllegalArgumentException.
 */
package app.collect

/** Argument checks for the collection builders. */
object CollectChecks {
    @JvmStatic
    fun checkEntryNotNull(key: Any?, value: Any?) {
        if (key == null) {
            throw NullPointerException("null key in entry: null=$value")
        }
        if (value == null) {
            throw NullPointerException("null value in entry: $key=null")
        }
    }

    /**
     * Zero passes, and the value is returned so a caller can check and use an argument in one
     * expression.
     */
    @JvmStatic
    fun checkNonnegative(value: Int, name: String): Int {
        if (value < 0) {
            throw IllegalArgumentException("$name cannot be negative but was: $value")
        }
        return value
    }
}
