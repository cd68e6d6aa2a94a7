package app.core2

/**
 * The job that cannot be cancelled; JobCancellationException names it when it was given no job.
 */
object FallbackJob : SdpTask {
    override fun toString(): String = "NonCancellable"
}
