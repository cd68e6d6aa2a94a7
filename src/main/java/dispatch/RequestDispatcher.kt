package dispatch

import app.dispatch2.CounterKind
import java.util.concurrent.PriorityBlockingQueue

/** Runs queued requests; pending holds the ones not yet started. */
class RequestDispatcher : RequestScheduler {
    override val pending = PriorityBlockingQueue<CounterKind>()
}
