/*
 * Returns this process's elapsed CPU time in milliseconds, boxed as Any.
 */
package app.rtc3

object ElapsedCpuTimeFn : () -> Any {
    override fun invoke(): Any {
        return android.os.Process.getElapsedCpuTime()
    }

}
