package dispatch

import app.bridge.TaggedHandler
import app.dispatch2.CounterKind

/** Kind 0: takes the queued request back out of the handler's dispatcher queue when the subscriber cancels. */
class CancelHook(@JvmField val kind: Int, @JvmField val handler: TaggedHandler, @JvmField val queued: CounterKind) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (handler.secondary as RequestDispatcher).pending.remove(queued)
            else -> throw IllegalStateException("CancelHook kind $kind")
        }
    }
}
