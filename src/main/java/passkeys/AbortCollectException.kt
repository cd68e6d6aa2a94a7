package passkeys

import java.util.concurrent.CancellationException

/**
 * Thrown by a collector to stop the upstream flow early; owner is the collector that threw it, so
 * only that collector's flow swallows it.
 */
class AbortCollectException(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed") {
    override fun fillInStackTrace(): Throwable = this
}
