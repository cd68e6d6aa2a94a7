package dispatch

import app.dispatch2.CounterKind
import java.util.concurrent.PriorityBlockingQueue

/** Runs queued requests on its own thread; pending holds the ones not yet started. */
interface RequestScheduler {
    val pending: PriorityBlockingQueue<CounterKind>
}
