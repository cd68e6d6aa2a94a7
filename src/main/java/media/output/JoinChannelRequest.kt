package media.output

import events.EventDispatcher
import java.util.concurrent.atomic.AtomicInteger

/** Delivers [token] to [dispatcher]'s listener; posted on the dispatcher's handler (see InitListener). */
class JoinChannelRequest(@JvmField val dispatcher: EventDispatcher, @JvmField val token: Long) : Runnable {
    override fun run() {
        dispatcher.listener?.invoke(token)
    }

    companion object {
        /** Operations still in flight; WhipQoeReporter starts its error deadline only when none are. */
        @JvmField val pendingOperations = AtomicInteger()
    }
}
