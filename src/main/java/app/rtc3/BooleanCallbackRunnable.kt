/*
 * Reports true only when error is null and success is exactly true; a null success reports false.
 */
package app.rtc3

class BooleanCallbackRunnable(
    private val callback: (Boolean) -> Unit,
    private val error: Throwable?,
    private val success: Boolean?,
) : Runnable {
    override fun run() {
        val allowed = error == null && success == true
        callback.invoke(allowed)
    }

}
