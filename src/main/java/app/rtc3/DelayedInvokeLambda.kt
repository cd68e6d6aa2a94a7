/*
 * Runs the wrapped suspend block when invoked; every mode value takes the same path.
 */
package app.rtc3

internal class DelayedInvokeLambda(
    private val mode: Int,
    private val block: suspend () -> Unit
) {
    suspend operator fun invoke() {
        when (mode) {
            0 -> block()
            else -> block()
        }
    }
}
