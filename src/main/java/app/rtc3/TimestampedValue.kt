/*
 * Pairs any value with its sample time in nanoseconds; toString prints it as Value(...).
 */
package app.rtc3

data class TimestampedValue(
    val data: Any?,
    val sampledAtNs: Long
) {
    override fun toString(): String = "Value(data=$data, sampledAtNs=$sampledAtNs)"
}
