/*
 * Wraps a ConfigResult together with the request's generation, job id, request id and source in a
 * ConfigResponseHandler, and runs it through the owner scheduler's executor.
 */
package app.rtc3

/** Hands a config result over to the owner's executor. */
internal class ResultDispatcher(
    private val owner: ConfigClient,
    private val generation: Long,
    private val jobId: Long,
    private val requestId: String,
    private val source: String,
) : (ConfigResult) -> Unit {
    override fun invoke(result: ConfigResult) {
        val scheduler = owner.scheduler
        val handler = ConfigResponseHandler(owner, generation, jobId, requestId, source, result)
        scheduler.executor.execute { scheduler.runTask(handler) }
    }
}
