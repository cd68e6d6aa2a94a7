/*
 * A shared function value that reads the monotonic System.nanoTime clock.
 */
package app.rtc3

val nanoTimeSource: () -> Long = object : () -> Long {
    override fun invoke(): Long {
        return System.nanoTime()
    }
}
