package app.core2

/**
 * An exception that can make a copy of itself with the final cause; null means no copy is made.
 */
interface ExternalVideoFrame {
    fun getFinalCause(): Throwable?
}
