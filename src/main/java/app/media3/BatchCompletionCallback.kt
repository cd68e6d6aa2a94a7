package app.media3

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicInteger

/**
 * Completion of one requestTexturesBatch job: writes the job's flag at its index in [outOk]; the
 * last job to finish replies with all flags.
 */
class BatchCompletionCallback(
    private val outOk: BooleanArray,
    private val job: ThumbnailJob,
    private val remaining: AtomicInteger,
    private val result: MethodChannel.Result,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        outOk[job.index] = ok
        if (remaining.decrementAndGet() == 0) {
            result.success(outOk.toList())
        }
    }
}
